/*
 * Static helpers that build ISO 7816 command APDUs as byte arrays and decode card replies. A
 * command is a five-byte header (CLA, INS, P1, P2, Lc) plus optional data, laid out with the index
 * constants below. A reply is its data followed by two status bytes, which getSW combines, isOK
 * tests and getSwVerbose turns into a readable message. getSelectApdu joins the stored SELECT
 * header with an application ID.
 */
package solveto.cards;

public class Apdu{

	// /////////////////////////////////////////////////////////////////////////
	//
	// Constantes
	//
	// /////////////////////////////////////////////////////////////////////////

	public static final int SW_INVALID_CODE = 0x63C0;
	public static final int CLASS_INTER = 0x00;
	/**
	 * The (byte) cast makes the int negative here (0x80 becomes -128, and the same applies to
	 * INS_SELECT and INS_READ_BINARY below). Callers cast back to byte, which restores the
	 * original octet.
	 */
	public static final int CLASS_EMV =  (byte)0x80;

	// ANSI instructions
	public static final int INS_SELECT = (byte)0xA4;
	public static final int INS_VERIFY = 0x20;
	public static final int INS_READ_BINARY = (byte)0xB0;

	
	/**
	 * Offsets into a command array. LC and LE share index 4, so in this layout a command carries
	 * either a data length or an expected reply length in that byte, not both.
	 */
	public static int CLA = 0; // Class
	public static int INS = 1; // Instruction
	public static int P1 = 2; // Parameter 1
	public static int P2 = 3; // Parameter 2
	public static int LC = 4; // Length Command
	public static int LE = 4; // Length Expected
	public static int DATA = 5; // Start of Data
	public static int APDU_LEN = 5; // Header length

	public static final int APDU_HEADER_SIZE = 5; // CLA|INS|P1|P2|Lc

	// /////////////////////////////////////////////////////////////////////////
	//
	// Trames Apdu communes
	//
	// /////////////////////////////////////////////////////////////////////////

	private static final byte[] APDU_SELECT = {0 // CLA
			, (byte) INS_SELECT // INS= SELECT
			, (byte) 0x04 // P1= Select by DF Name
			, 0 // P2
			, 0 // Le
	};

	// /////////////////////////////////////////////////////////////////////////
	//
	// Création de trame APDU
	//
	// /////////////////////////////////////////////////////////////////////////
	public static byte[] buildApdu(byte[] apduHeader, byte[] apduData) {
		// A header of any other length gives null instead of an exception.
		if (apduHeader.length != APDU_HEADER_SIZE) {
			return null;
		}
		short idx = 0;
		// The total is summed in a short, so header plus data must stay below 32768 bytes; a
		// larger sum wraps negative and array creation throws.
		short dataLength = (short) apduHeader.length;
		if (apduData != null) {
			dataLength += apduData.length;
		}
		byte[] apdu = new byte[dataLength];
		apdu[LE] = (byte) 0;
		System.arraycopy(apduHeader, idx, apdu, idx, apduHeader.length);
		idx += apduHeader.length;
		if (apduData != null) {
			System.arraycopy(apduData, 0, apdu, idx, apduData.length);
			// With data, byte 4 becomes the data length. For example, the SELECT header plus a
			// 7-byte AID gives a 12-byte command with Lc = 7. Without data, the header's own byte
			// 4 is kept.
			apdu[LE] = (byte) apduData.length;
		}
		return apdu;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Création d'une trame APDU à partir d'un tableau d'octets
	//
	// /////////////////////////////////////////////////////////////////////////
	public static byte[] appendApdu(byte[] apduHeader, byte[] apduData) {
		// Plain concatenation: unlike buildApdu, there is no header length check and no Lc update,
		// so the caller must set the length byte itself.
		short idx = 0;
		short dataLength = (short) apduHeader.length;
		if (apduData != null) {
			dataLength += apduData.length;
		}
		byte[] apdu = new byte[dataLength];
		System.arraycopy(apduHeader, idx, apdu, idx, apduHeader.length);
		idx += apduHeader.length;
		if (apduData != null) {
			System.arraycopy(apduData, 0, apdu, idx, apduData.length);
		}
		return apdu;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Concaténation d'une trame APDU et d'un octet
	//
	// /////////////////////////////////////////////////////////////////////////
	public static byte[] appendApdu(byte[] apduHeader, byte apduData) {
		// Returns a new array one byte longer with apduData in the last slot; apduHeader itself is
		// not changed.
		short dataLength = (short) (apduHeader.length + 1);
		byte[] apdu = new byte[dataLength];
		System.arraycopy(apduHeader, 0, apdu, 0, apduHeader.length);
		apdu[dataLength - 1] = apduData;
		return apdu;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Retourne l'etat d'une reponse
	//
	// /////////////////////////////////////////////////////////////////////////
	public static short getSW(byte[] apdu) {
		short SW = 0;
		if (apdu != null && apdu.length >= 2) {
			// The status word is the last two bytes read big-endian, so a reply ending 0x90 0x00
			// gives 0x9000, which is negative as a short. A null reply or one shorter than two
			// bytes gives 0, which matches no success code.
			SW = (short) ((apdu[apdu.length - 2] << 8 & (short)0xFF00)| (apdu[apdu.length - 1] & 0xFF));
		}
		SW &= 0xFFFF;
		return SW;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Retourne la data d'une reponse
	//
	// /////////////////////////////////////////////////////////////////////////
	public static byte[] getData(byte[] apdu) {
		byte[] data = null;
		// apdu must not be null. A two-byte reply gives an empty array, and anything shorter gives
		// null.
		int len = apdu.length;
		if (len >= 2) {
			data = new byte[len - 2];
			System.arraycopy(apdu, 0, data, 0, len - 2);
		}
		return data;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// REtourn si la reponses bonne
	//
	// /////////////////////////////////////////////////////////////////////////
	public static boolean isOK(byte[] apduResponse) {
		short SW = getSW(apduResponse);
		// Three status words count as success: 0x9000, 0x6282 (described by getSwVerbose as end of
		// data reached before Le bytes) and 0x6310.
		return SW == (short) 0x9000 || SW == (short) 0x6282
				|| SW == (short) 0x6310;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Test une reponse a un datastring
	//
	// /////////////////////////////////////////////////////////////////////////
	public static boolean isValid(String dataString) {
		int len = dataString.length();
		// True only for non-empty strings of even length: "9000" passes, while "900" and "" fail.
		if (len > 0 && (len / 2 * 2) == len) {
			return true;
		} else {
			return false;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Construction de la trame SELECT
	//
	// /////////////////////////////////////////////////////////////////////////
	public static byte[] getSelectApdu(byte[] AID) {
		byte[] selectApdu = null;
		try {
			// Wraps the AID after the SELECT-by-name header; a null AID yields the bare five-byte
			// header. Any exception is printed and null is returned.
			selectApdu = Apdu.buildApdu(APDU_SELECT, AID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return selectApdu;
	}

	public static String getSwVerbose(byte[] apduResponse) {
		if (apduResponse != null) {
			return getSwVerbose(getSW(apduResponse));
		}
		// A null reply gets a fixed message instead of a status decode.
		return "last APDU response= null!";
	}

	public static String getSwVerbose(short SW) {
		String szOut = "0x" + Integer.toHexString(SW & 0xFFFF).toUpperCase() + " ";
		// Clearing the low six bits matches 0x63C0 through 0x63FF. 0x63C0 itself reads as blocked,
		// and any other value reads as tries left, e.g. 0x63C3 gives 3.
		if ((SW & ~0x3F) == SW_INVALID_CODE) {
			szOut += "Incorrect secret code submission.";
			if (SW == SW_INVALID_CODE) {
				szOut += " card BLOCKED";
			} else {
				szOut += " tries left: " + (SW - SW_INVALID_CODE);
			}
		} else {
			// Because SW is a short, each case label is cast to short. Otherwise values from
			// 0x8000 up, such as 0x9000, would not be valid labels.
			switch (SW) {
			case (short) 0x9000:
				szOut += "SUCCESS";
				break;
			case (short) 0x6282:
				szOut += "End of data reach before Le bytes";
				break;
			case (short) 0x6283:
				szOut += "Card manager LOKED";
				break;
			case (short) 0x6300:
				szOut += "Authentication FAILED";
				break;
			case (short) 0x6581:
				szOut += "Memory failure";
				break;
			case (short) 0x6700:
				szOut += "Wrong length";
				break;
			case (short) 0x6800:
				szOut += "Class byte is not correct";
				break;
			case (short) 0x6882:
				szOut += "Secure Messaging not supported";
				break;
			case (short) 0x6982:
				szOut += "Security status not satisfied (key issue)";
				break;
			case (short) 0x6983:
				szOut += "Secret code blocked";
				break;
			case (short) 0x6984:
				szOut += "Invalid data";
				break;
			case (short) 0x6985:
				szOut += "Conditions of use not satisfied (Lost Security context)";
				break;
			case (short) 0x6986:
				szOut += "Command not allowed";
				break;
			case (short) 0x6988:
				szOut += "Key number not valid";
				break;
			case (short) 0x6989:
				szOut += "Key length is not correct";
				break;
			case (short) 0x6999:
				szOut += "Applet selection failed";
				break;
			case (short) 0x6A81:
				szOut += "Function not supported";
				break;
			case (short) 0x6A82:
				szOut += "File not found";
				break;
			case (short) 0x6A83:
				szOut += "Record not found";
				break;
			case (short) 0x6A84:
				szOut += "Insufficient space";
				break;
			case (short) 0x6A86:
				szOut += "Incorrect P1/P2";
				break;
			case (short) 0x6A88:
				szOut += "Referenced data not found (No applet found)";
				break;
			case (short) 0x6B00:
				szOut += "Wrong parameter P1-P2";
				break;
			case (short) 0x6C00:
				szOut += "Incorrect APDU length";
				break;
			case (short) 0x6D00:
				szOut += "Instruction code not supported";
				break;
			case (short) 0x6E00:
				szOut += "Class not suported";
				break;
			case (short) 0x6F00:
				szOut += "Runtime exception";
				break;
			default:
				szOut += "unknow card error";
			}
		}
		return szOut;
	}

}
