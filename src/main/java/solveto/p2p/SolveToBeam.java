/*
 * Builds an NFC Beam message holding a smart poster record, which carries a download link, and a
 * vCard record built from a Card. setCardToBeSent or the five-argument createNdefMessage stores
 * the message in a field. The NfcAdapter callback hands that stored message out when a beam
 * starts, so a card must be set first or null is returned. A helper also builds external-type
 * image records.
 */
package solveto.p2p;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import solveto.db.Card;
import solveto.utils.Utils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SolveToBeam implements NfcAdapter.CreateNdefMessageCallback,
		NfcAdapter.OnNdefPushCompleteCallback {

	public static final String URN_VCARD = "urn:nfc:ext:solveto:vcard";
	public static final String URN_JPEG = "urn:nfc:ext:solveto:jpeg";

	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String LANGUAGE = "en-US";
	private static final String URN_SMART_POSTER = "Sp";

	public static final String MESSAGE_EVENT = "evt";
	public static final String MESSAGE_BEAM_COMPLETED = "completed";
	public static final String MESSAGE_BEAM_PROGRESS = "progress";

	private NdefMessage ndefMessage = null;
	private Activity activity = null;

	public SolveToBeam(Activity activity) {
		this.activity = activity;
	}

	// Builds a smart poster record made of a URI, an action and a title record
	public NdefRecord createSmartPoster(String url, String titre,
			String action) {
		NdefRecord smartPosterRecord = null;
		try {
			// The leading zero byte is the URI identifier code meaning no prefix abbreviation, so
			// the URL follows in full; an empty url leaves just that byte.
			String urlPayload = Character.toString((char) 0x00);
			if (url.length() != 0) {
				urlPayload += url;
			}
			NdefRecord smartPosterRecordUrl = new NdefRecord(
					NdefRecord.TNF_WELL_KNOWN, "U".getBytes(Charset
							.forName(ENCODING_UTF8)), new byte[0], urlPayload
							.getBytes(Charset.forName(ENCODING_UTF8)));

			String actionPayload = action;
			// An empty action becomes a single zero byte rather than an empty payload.
			if (action.length() == 0) {
				actionPayload = Character.toString((char) 0x00);
			}

			NdefRecord smartPosterRecordAct = new NdefRecord(
					NdefRecord.TNF_WELL_KNOWN, "act".getBytes(Charset
							.forName(ENCODING_UTF8)), new byte[0], actionPayload
							.getBytes(Charset.forName(ENCODING_UTF8)));

			String textPayload = Character.toString((char) 0x00);
			if (titre.length() != 0) {
				// A text record payload starts with a status byte holding the language code
				// length, here 5 for en-US, followed by the code and then the title text.
				textPayload = Character.toString((char) LANGUAGE.length())
						+ LANGUAGE + titre;
			}
			NdefRecord smartPosterRecordTitle = new NdefRecord(
					NdefRecord.TNF_WELL_KNOWN, "T".getBytes(Charset
							.forName(ENCODING_UTF8)), new byte[0], textPayload
							.getBytes(Charset.forName(ENCODING_UTF8)));

			NdefMessage message = new NdefMessage(new NdefRecord[] {
					smartPosterRecordUrl, smartPosterRecordAct,
					smartPosterRecordTitle });

			// The three records are nested as the payload of one record of type Sp; if anything
			// throws, the error is printed and null is returned.
			smartPosterRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
					URN_SMART_POSTER.getBytes(Charset.forName(ENCODING_UTF8)),
					new byte[0], message.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return smartPosterRecord;
	}

	public NdefRecord createVCARD(Card card) {

		String vcardString = Utils.fillVCard(card);

		return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
				URN_VCARD.getBytes(Charset.forName(ENCODING_UTF8)), new byte[0],
				vcardString.getBytes());
	}

	public NdefRecord createImageRecord(Bitmap photo,
			Bitmap.CompressFormat compressFormat, int quality, String imageURN) {

		NdefRecord imageRecord = null;
		// Initial capacity is the uncompressed four-bytes-per-pixel size, e.g. 100 by 50 pixels
		// gives 20000 bytes; the stream grows if needed.
		int bufferSize = photo.getWidth() * photo.getHeight() * 4;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				bufferSize);

		try {
			photo.compress(compressFormat, quality, outputStream);

			outputStream.flush();

			byte[] data = outputStream.toByteArray();

			outputStream.close();

			imageRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
					imageURN.getBytes(Charset.forName(ENCODING_UTF8)),
					new byte[0], data);

		} catch (Exception e) {
			// Any failure in compressing or building the record is rethrown unchecked, unlike
			// createSmartPoster, which prints and returns null.
			throw new RuntimeException("Failed to copy image", e);
		}
		return imageRecord;
	}

	public NdefMessage createNdefMessage(Card card, Bitmap photo,
			Bitmap.CompressFormat compressFormat, int quality, String imageURN) {

		try {

			NdefRecord smartPosterRecord = createSmartPoster(
					"https://www.download-page.example",
					"Please tap on the internet link below to install SolveTo...",
					"");

			NdefRecord vcardRecord = createVCARD(card);

			ndefMessage = new NdefMessage(new NdefRecord[] { smartPosterRecord,
					vcardRecord });

		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure the previously stored message, possibly null, is returned and stays the one
		// beamed.
		return ndefMessage;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		return ndefMessage;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {

	}

	public void setCardToBeSent(Card card) {

		createNdefMessage(card, null, Bitmap.CompressFormat.JPEG, 100, URN_JPEG);

	}

}
