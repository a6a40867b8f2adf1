package solveto.utils;

import android.net.Uri;
import android.nfc.NdefRecord;

import solveto.qrcode.QRCodeReader;

/**
 * Reads a card's uid from the link that an NDEF card carries.
 */
public class POPCardUtils {

	/**
	 * data is NDEFCard's: its URL slot holds the payload of a smart poster ("Sp") or of a URI record
	 * ("U"). The uid is that of the card's link, https://www.cardshare.example/cards/qrcode/UID/cloudpage,
	 * or "" when there is none.
	 */
	public static String parseUID(byte[][] data) {
		for (byte[] type : new byte[][] { NdefRecord.RTD_SMART_POSTER, NdefRecord.RTD_URI }) {
			Uri uri = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, null, data[2]).toUri();
			String uid = uri != null ? QRCodeReader.parseUidQrCode(uri.toString()) : null;
			if (uid != null) {
				return uid;
			}
		}
		return "";
	}
}
