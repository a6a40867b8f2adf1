package solveto.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.solveto.app.R;

import solveto.db.PersonalCard;
import solveto.utils.ImageLoaderUtils;
import solveto.utils.TypefaceSpan;

/**
 * Activity used to show the picture profile for the user.
 * Several options are available.
 */
public class EditCardPictureActivity extends SherlockActivity {
	/**
	 * Request code other activities use when starting this screen for a result; it is not one of
	 * the request codes this activity sends out itself.
	 */
	public	static	final	int		REQUEST_CODE = 1;
	/**
	 * Request code for the gallery pick, matched in onActivityResult to tell it apart from a
	 * camera result.
	 */
	private	static	final	int		RESULT_LOAD_IMAGE = 1;
	private	static	final	int		RESULT_IMAGE_CAPTURE = 2;
	private TextView				tvGallery;
	private TextView				tvTake;
	private ImageView				ivPic;
	private ImageView				ivRotateLeft;
	private ImageView				ivRotateRight;
	private PersonalCard			card;
	/**
	 * Holds the small bitmap the camera app returns in its "data" extra; it is only set by a
	 * capture result, and not by a gallery pick or a rotation.
	 */
	private Bitmap					tmpImageBM;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card_picture);
		
		getExtra();
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initPicture();
	}
	
	@Override
	public void onBackPressed() {
		// The picture is written to the temp file before leaving, so the next time this screen
		// opens initPicture shows the last edited image.
		savePic();
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
	/**
	 * Override default method to intercept click in ActionBar.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean	result = true;
    	
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		savePic();
	    		finishWithTransition();
	    		break ;
	    		
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    }
    	return (result);
    }

	/**
	 * Called when returning from another Activity.
	 * Get the result of the Gallery Pick or the Camera Screenshot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// No crash if user pressed back.
		if (resultCode == RESULT_OK && data != null) {
	        switch (requestCode) {
	        	case RESULT_LOAD_IMAGE :
	        		// A gallery result carries a content Uri, so the image is loaded from that Uri
	        		// and not from an extra.
	        		ImageLoaderUtils.loadUriOnImageView(this, data.getData(), ivPic);
	        	break;
	        	case RESULT_IMAGE_CAPTURE :
	        		// The camera result gives only a thumbnail bitmap under the "data" key,
	        		// because no output Uri was passed to the capture intent.
	        		tmpImageBM = (Bitmap) data.getExtras().get("data");
	        		ivPic.setImageBitmap(tmpImageBM);
	        	break;
	        }
		}
	}

	/**
	 * Finish activity with a transition.
	 */
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
    /**
     * Method used to rotate the image.
     * 
     * @param src The current image.
     * @param degree The rotation to apply, in degrees.
     * @return The Bitmap rotated.
     */
    public Bitmap rotateImage(Bitmap src, float degree) {
        // A rotation of 90 or -90 swaps width and height, so a 200x100 source gives a 100x200
        // result; the true flag turns on bilinear filtering.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return (Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true));
    }
    
	/**
	 * Init button listeners.
	 */
	private void initButtons() {
		ivRotateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rotation works on the view's rendered drawing cache and not on the source
				// bitmap, so each turn starts from what is shown on screen, padding and scaling
				// included.
				ivPic.setDrawingCacheEnabled(true);
				ivPic.buildDrawingCache();
				ivPic.setImageBitmap(rotateImage(ivPic.getDrawingCache(), -90));
				// The cache is turned off again so the next rotation or save rebuilds it from the
				// current image and does not reuse a stale one.
				ivPic.setDrawingCacheEnabled(false);
			}
		});
		
		ivRotateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ivPic.setDrawingCacheEnabled(true);
				ivPic.buildDrawingCache();
				ivPic.setImageBitmap(rotateImage(ivPic.getDrawingCache(), 90));
				ivPic.setDrawingCacheEnabled(false);
			}
		});
		
		tvGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            Intent	i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            
	            startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});
		
		tvTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open camera app to take picture.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture intent is only started when some app can handle it; without that
				// check startActivityForResult would throw on a device with no camera app.
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				    startActivityForResult(takePictureIntent, RESULT_IMAGE_CAPTURE);
				}
			}
		});
	}
	
	/**
	 * Save image shown in the ImageView as a "temp" picture.
	 * This image can be retrieved later plus permits to have a clean
	 * default image.
	 */
	private void savePic() {
		// The temp file sits next to the profile picture file with a "tmp_" prefix, so the saved
		// profile picture itself is left untouched.
		File			dstPic = getFileStreamPath("tmp_" + card.getProfilePictureFileName());
		
		try {
			ivPic.setDrawingCacheEnabled(true);
			ivPic.buildDrawingCache();
			Bitmap bm = ivPic.getDrawingCache();
			FileOutputStream out;
			
			out = new FileOutputStream(dstPic);
			// PNG is lossless, so the quality value of 100 has no effect; the file holds exactly
			// the pixels shown.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ivPic.setDrawingCacheEnabled(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copy a file from one location to another.
	 * 
	 * @param src The source file.
	 * @param dst The destination file.
	 * @throws IOException
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // The file is copied in 1 KB chunks, and only the len bytes read on each pass are written,
	    // so the last partial chunk is not padded.
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Get Real path from a Uri.
	 * 
	 * @param contentUri The content Uri.
	 * @return The file path stored for this Uri.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
	        // Takes the first row only; a Uri that matches several rows gives back the path of the
	        // first one.
	        cursor.moveToFirst();
	        int	columnIndex = cursor.getColumnIndex(proj[0]);
	        String path = cursor.getString(columnIndex);
	        cursor.close();
	        return path;
	}
	
	/**
	 * Init the Image with the last saved file in it.
	 */
	private void initPicture() {
		File	filePath = getFileStreamPath(card.getProfilePictureFileName());
		File	tmpFile = getFileStreamPath("tmp_" + card.getProfilePictureFileName());

		// A saved temp picture takes precedence over the stored profile picture, and the default
		// image is used only when neither file exists. A new card has no UID yet: its file name
		// is empty, which names the files folder itself.
		if (tmpFile.exists()) {
			// createFromPath returns null for a file that cannot be decoded; in that case the view
			// keeps its layout image.
			Drawable	imgProfile = Drawable.createFromPath(tmpFile.toString());
			if (imgProfile != null)
				ivPic.setImageDrawable(imgProfile);
		}
		else if (filePath.isFile())
		{
			Drawable	imgProfile = Drawable.createFromPath(filePath.toString());
			if (imgProfile != null)
				ivPic.setImageDrawable(imgProfile);
		}
		else
			ivPic.setImageResource(R.drawable.default_picture);
	}
	
	/**
	 * Get extras from the previous activity.
	 */
	private void getExtra() {
		Intent	intent = getIntent();
		
		if (intent != null) {
			Bundle	extras = intent.getExtras();
			if (extras != null) {
				// card stays null when the extra is missing, and initPicture and savePic then
				// dereference it.
				card = (PersonalCard)extras.get("perso_card");
			}
		}
	}

	/**
	 * Init widgets.
	 */
	private void initWidgets() {
		ivPic = (ImageView) findViewById(R.id.ivEditCardPic);
		tvGallery = (TextView) findViewById(R.id.tvEditCardPicGallery);
		tvTake = (TextView) findViewById(R.id.tvEditCardPicTake);
		ivRotateLeft = (ImageView) findViewById(R.id.ivEditCardRotateLeft);
		ivRotateRight = (ImageView) findViewById(R.id.ivEditCardRotateRight);
	}
	
	/**
	 * Init the ActionBar.
	 */
	private void initSherlock() {
		SpannableString spanStr = new SpannableString(getString(R.string.edit_card_data_profile_pic));

		spanStr.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(spanStr);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	/**
	 * Set font inside widgets.
	 */
	private void initFont() {
		Typeface	fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		tvGallery.setTypeface(fontRobotoLight);
		tvTake.setTypeface(fontRobotoLight);
	}
}
