package solveto.cards;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import solveto.db.ContactCard;
import solveto.exception.CardReadErrorException;
import solveto.utils.UtilText;
import solveto.vcard.VCard;

/**
 * Reads a contact's card from an MPCOS smart card (IsoDep) with MpcosCard's commands.
 *
 * The card holds the application selected by its AID, AID_MPCOS (00 A4 04 00 0A A0 00 00 00 18 0F
 * 00 00 01 80), and in it two transparent files selected by their id (00 A4 02 00 02 id):
 * - EF_VCARD (0x0101): the card's vCard, UTF-8 text in the form VCard reads, its UID line giving
 *   the card's uid;
 * - EF_PHOTO (0x0102): the photo, a JPEG 2000 file or codestream; a card without this file has no
 *   photo.
 * Each file starts with the length of its data on 2 bytes, high byte first, then the data. They are
 * read with READ BINARY (00 B0 offset-high offset-low Le) from offset 0, in blocks of at most
 * READ_BLOCK bytes. No secret code is presented: both files are free to read.
 */
public class NFCCardReader extends MpcosCard {

	private static final int EF_VCARD = 0x0101;
	private static final int EF_PHOTO = 0x0102;
	private static final int READ_BLOCK = 0xFF;
	private static final int TIMEOUT_MS = 5000;

	private byte[] photo;

	public NFCCardReader(IsoDep isoDep) {
		super(isoDep, TIMEOUT_MS);
	}

	/**
	 * The contact of the card, its uid set from the vCard, for LinkCardActivity: the photo is left
	 * out and the context isn't needed.
	 */
	public static ContactCard readFromMCOS(IsoDep isoDep, Context ctx) throws Exception {
		return new NFCCardReader(isoDep).read();
	}

	/**
	 * Reads the vCard and the photo; the photo is then given by getPhoto.
	 */
	public ContactCard read() throws CardReadErrorException {
		try {
			if (!connect() || select(UtilText.stringToByteArray(AID_MPCOS)) == null) {
				throw new CardReadErrorException("no MPCOS application: " + getSwError());
			}
			byte[] vCard = readFile(EF_VCARD);
			if (vCard == null) {
				throw new CardReadErrorException("vCard unreadable: " + getSwError());
			}
			photo = readFile(EF_PHOTO);
			return VCard.parseVCard(new String(vCard, Charset.forName("UTF-8")));
		} finally {
			close();
		}
	}

	public byte[] getPhoto() {
		return photo;
	}

	/**
	 * The data of a file, or null when it can't be selected or read.
	 */
	private byte[] readFile(int id) {
		if (!selectEF(id)) {
			return null;
		}
		byte[] head = readBinary(0, 2);
		if (head == null || head.length != 2) {
			return null;
		}
		int length = (head[0] & 0xFF) << 8 | (head[1] & 0xFF);
		ByteArrayOutputStream data = new ByteArrayOutputStream(length);
		while (data.size() < length) {
			byte[] block = readBinary(2 + data.size(), Math.min(READ_BLOCK, length - data.size()));
			if (block == null || block.length == 0) {
				return null;
			}
			data.write(block, 0, block.length);
		}
		return data.toByteArray();
	}
}
