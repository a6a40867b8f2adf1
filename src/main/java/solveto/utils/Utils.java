package solveto.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import me.solveto.app.R;

import org.apache.http.util.ByteArrayBuffer;

import solveto.activities.LoginActivity;
import solveto.db.Card;

/**
 * Utils
 *
 */
public class Utils {

	/**
	 * Makes vibrator vibrate for a specific time
	 * @param activity
	 * @param milliseconds : time during which it should vibrate
	 */
	public static void vibrate(Activity activity, long milliseconds) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	public static boolean isInternetConnected(Activity activity) {
	  
	     ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo ni = cm.getActiveNetworkInfo();
	     return ni != null && ni.isAvailable() && ni.isConnected();
	}
	
	
	/**
	 * Retrieves the Card NFC ID
	 * @param intent
	 * @return
	 */
	public static String getCardID(Intent intent){
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		StringBuilder sb = new StringBuilder();
		// Each signed byte is appended as a decimal number with no separator or padding, so bytes
		// {1, -2} give "1-2". Distinct IDs can produce the same string. A missing EXTRA_ID makes
		// id null, and this loop then throws.
		for(int i = 0; i < id.length ; ++i){
			sb.append(id[i]);
		}
		return sb.toString();
	}	
	
	/**
	 * Fill with card information i.e. First Name, Last Name, Company, Phone
	 * numbers, Emails in VCard formatting
	 * 
	 * @return VCard formatted string
	 */
	public static String fillVCard(Card card) {
		String res = "";
		CharSequence sep = "\n";

		/** VCARD HEADER */
		res += "BEGIN:VCARD" + sep;
		res += "VERSION:3.0" + sep;
		/** VCARD DETAILS */
		{
			// N takes last name first, then first name, separated by ";". parseVCard splits on
			// that ";" and depends on this order.
			res += "N:";
			if (card.getLastName() != null)
				res += card.getLastName();
			res += ";";
			if (card.getFirstName() != null)
				res += card.getFirstName();
			res += sep;

			// A missing first or last name is left out of FN, as of N.
			res += "FN:" + ((card.getFirstName() != null ? card.getFirstName() : "") + " "
					+ (card.getLastName() != null ? card.getLastName() : "")).trim() + sep;

			if (card.getCompany() != null)
				res += "ORG:" + card.getCompany() + sep;

			if (card.getTitle() != null)
				res += "TITLE:" + card.getTitle() + sep;

			if (card.getMobilePhone() != null)
				res += "TEL;TYPE=CELL,VOICE,PREF,MSG:" + card.getMobilePhone()
						+ sep;

			if (card.getSecondPhone() != null)
				res += "TEL;TYPE=WORK,VOICE,MSG:" + card.getSecondPhone()
						+ sep;

			if (card.getEmail1() != null)
				res += "EMAIL;TYPE=PREF,INTERNET:" + card.getEmail1() + sep;
			
			// UID is always written, even when null. parseVCard reads it back through the UID
			// header.
			res += "UID:" + card.getUID() + sep;
			res += "NOTE:"+ sep;
			
			// One SOCIALPROFILE line per network, the form parseVCard reads.
			if(card.isFacebook()){
				res += "SOCIALPROFILE;TYPE=FACEBOOK:" + card.getFacebookUid() + sep;
			}
			
			if(card.isLinkedin()){
				res += "SOCIALPROFILE;TYPE=LINKEDIN:" + card.getLinkedinProfileUrl() + sep;
			}
		}
		/** VCARD FOOTER */
		res += "END:VCARD" + sep;
		return res;
	}
	
	/**
	 * Transform a string representation of an hashMap into an HashMap<String, String> object
	 * Key and values has to be separated with "="
	 * Pairs has to be separated with ","
	 * The whole string has to be framed between { and }
	 * @param s The hashmap string representation
	 * @return The hashSet object built from the string
	 */
	public static HashMap<String, String> stringToHashMap(String s) {
		HashMap<String, String> map = new HashMap<String, String>();
		// All braces are removed, including any inside keys or values. The input "{a=1, b=2}"
		// gives keys "a" and " b", because the space after the comma is kept.
		s = s.replace("{", "");
		s = s.replace("}", "");
		if (!s.isEmpty()) {
			String[] pairs = s.split(",");
			for (int i = 0; i < pairs.length; i++) {
				// Only the first two pieces are kept, so a value containing "=" is truncated. An
				// entry with no "=" maps to "". An empty pair ("") splits to one empty key.
				String[] keyValue = pairs[i].split("=");
				if (keyValue.length > 1)
					map.put(keyValue[0], keyValue[1]);
				else if (keyValue.length == 1)
					map.put(keyValue[0], "");
			}
			return map;
		} else
			return map;
	}
	
	/**
	 * Builds a ndef record out of a message
	 * 
	 * @param msg
	 *            the message to be shared
	 * @return the new Ndef record
	 */
	public static NdefRecord createRecord(byte[] msg) {
		int textLength = msg.length;
		byte[] payload = new byte[1 + textLength];
		// The first payload byte is the URI identifier code, and 0 means no prefix is added, so
		// msg must carry the full URI. For a 10-byte msg the payload is 11 bytes.
		payload[0] = (byte) (0);
		System.arraycopy(msg, 0, payload, 1, textLength);
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				NdefRecord.RTD_URI, new byte[0], payload);
		return record;
	}

	
	/**
	 * Gets the best last known location.
	 * 
	 * @param context
	 *            the context of the application
	 * @return the last known location of the device
	 */
	public static Location getCurrentLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Criteria used to get the last known location of the device
		Criteria crit = new Criteria();
		// Passing false lets disabled providers be chosen. getBestProvider may return null, and
		// the returned location may be null when the provider has no fix.
		String provider = locationManager.getBestProvider(crit, false);
		return locationManager.getLastKnownLocation(provider);
	}

	public static int getScreenWidth(Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public static boolean isAppInstalled(String pckgName, Context context){
		boolean installed = false;
		PackageManager pckgManager = context.getPackageManager();
		try{
			// Only NameNotFoundException is treated as "not installed". Any other exception
			// propagates to the caller.
			pckgManager.getPackageInfo(pckgName,PackageManager.GET_ACTIVITIES);
			installed = true;
		}catch(PackageManager.NameNotFoundException e){
			installed = false;
		}
		return installed;
    }
	
	
	public static boolean isSkypeClientInstalled(Context context){
		return isAppInstalled("com.skype.raider", context);
    }
	
	/**
	 * Checks if the facebook client is installed on the phone
	 * @param context
	 * @return
	 */
	public static boolean isFacebookAppInstalled(Context context) {
        return isAppInstalled("com.facebook.katana", context);
    }
	
	/**
	 * Checks if the linkedin client is installed
	 * @param context
	 * @return
	 */
		public static boolean isLinkedinApp(Context context) {
	        return isAppInstalled("com.linkedin.android", context);
	}
	
	/**
	 * Downloads an image from the specified urlServer into the given file
	 * @param urlServer
	 * @param fileImage
	 * @return false when the download failed; an image that the server doesn't have is no failure
	 */
	public static boolean downloadImgFromUrl(String urlServer, File fileImage) {
		// A null urlServer or the literal text "null" is the marker for no image, and nothing is
		// written in that case.
		boolean isNullUrl = urlServer == null || urlServer.equals("null");
		try {
			if (!isNullUrl) {
				URL url = new URL(urlServer);

				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				// The whole body is read one byte at a time into memory before the file is opened.
				// If the download fails part way, the file is never created or truncated.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				// The streams are not closed when an exception occurs. An image that the server
				// doesn't have (FileNotFoundException) is no failure: nothing is written, as for
				// no image at all.
				FileOutputStream fos = new FileOutputStream(fileImage);
				fos.write(baf.toByteArray());
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Create an alert dialog advising user to login again
	 * @param text
	 * @param c
	 */
	public static void createDialogExpire(String text, final Context c) {
		// The negative button with a null listener just dismisses the dialog. The positive button
		// is set after create() because the listener needs the Context captured here.
		AlertDialog ad = new AlertDialog.Builder(c).setNegativeButton(
				c.getString(R.string.cancel), null).setMessage(text).create();
		ad.setButton(AlertDialog.BUTTON_POSITIVE,
				c.getString(R.string.reconnect),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(c, LoginActivity.class);
						// "create" false is passed to LoginActivity.
						i.putExtra("create", false);
						c.startActivity(i);
					}
				});
		ad.show();
	}
	
	/**
	 * Get the last element of an url
	 * @param url
	 * @return
	 */
	public static String getUrlLastString(String url) {
		String[] split = url.split("/");
		// A trailing "/" is dropped by split, so "a/b/" returns "b". A URL without "/" is returned
		// whole.
		return split[split.length-1];
	}
	
	
    /**
     * Converts a dp value to pixels
     * @param dp : value in dp
     * @param context : current context
     * @return converted value
     */
    public static int dpToPixel(int dp, Context context){
        // At density 2.0, an input of 10 returns 20. The cast truncates the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
	
	/**
	 * Returns the mime type associated to the file name (with extension)
	 * @param name		The name of the file (with extension)
	 * @return 			The mime type associated
	 */
	public static String getMimeType(String name) {
		String type = null;               
		// getFileExtensionFromUrl returns an empty string rather than null when there is no
		// extension. The lookup then yields null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);

		if (extension != null) {                  
		      MimeTypeMap mime = MimeTypeMap.getSingleton();
		      type = mime.getMimeTypeFromExtension(extension);
		} 
		return type;
	}

}
