package solveto.utils;

/**
 * Text helpers for the card readers: bytes to and from hexadecimal text, class names.
 */
public class UtilText {

	/**
	 * "A0000000" for {A0, 00, 00, 00}; "" for null (IsoDep gives no historical bytes for NfcB).
	 */
	public static String bytesToHexaString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * The inverse of bytesToHexaString: two hexadecimal digits a byte.
	 */
	public static byte[] stringToByteArray(String hexa) {
		byte[] bytes = new byte[hexa.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexa.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * "android.nfc.tech.IsoDep" gives "IsoDep".
	 */
	public static String getClassName(String fullName) {
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}
}
