/*
 * Talks to a contactless smart card over an IsoDep tag by sending raw command APDUs built with
 * Apdu. Every card command here (select by name or by file ID, verify code, read binary) goes
 * through exchangeAPDU. That method sends the bytes, stores the raw reply in m_apduResponse and
 * returns it only when Apdu.isOK accepts its status word. Failures do not throw: they are logged,
 * exception text is kept in m_lastException, and callers get false or null. IsoDep needs connect
 * before transceive, so connect must succeed before any exchange.
 */
package solveto.cards;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import solveto.utils.Logger;
import solveto.utils.UtilText;

/**
 * Outside code uses only the constructor, getHistoricalBytes, getSwError and getLastException;
 * card commands are protected and meant for subclasses.
 */
public class MpcosCard {

	// /////////////////////////////////////////////////////////////////////////
	//
	// Constantes
	//
	// /////////////////////////////////////////////////////////////////////////

	
	/**
	 * Cosntante pour le log.
	 */
	private static final String LOG_CARD_SEPARATOR = "-------- ";

	/**
	 * Constante pour la selection du fichier.
	 */
	private static final int MF = 0;

	/**
	 * Constante pour la selection du fichier.
	 */
	private static final int DF = 1;

	/**
	 * Constante pour la selection du fichier.
	 */
	private static final int EF = 2;

	/**
	 * Boolean pour debug.
	 */
	private static boolean bLogLibrary = true;

	// /////////////////////////////////////////////////////////////////////////
	//
	// AID Cartes
	//
	// /////////////////////////////////////////////////////////////////////////

	public static final String AID_MPCOS = "A0000000180F00000180";

	// /////////////////////////////////////////////////////////////////////////
	//
	// Attributs
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Tag NFC
	 */
	protected IsoDep m_isoDep = null;

	/**
	 * Reponse a l'apdu precedent
	 */
	protected byte[] m_apduResponse = null;

	/**
	 * Stockage des erreurs
	 */
	private String m_lastException = "";

	// /////////////////////////////////////////////////////////////////////////
	//
	// Constructeurs
	//
	// /////////////////////////////////////////////////////////////////////////
	public MpcosCard(IsoDep tag, int nTimeOutMS) {
		// A null tag is kept as is; each later method checks for it and logs instead of throwing.
		m_isoDep = tag;
		if (m_isoDep != null) {
			// The timeout, in milliseconds, applies to each later transceive call.
			m_isoDep.setTimeout(nTimeOutMS);
			debugLog("IsoCard(" + nTimeOutMS + ")");
		} else {
			errorLog("IsoCard() ISO tag NULL");
		}
	}

	/**
	 * Affiche une erreur.
	 * 
	 * @param szMsg
	 *            le message a afficher
	 */
	protected void errorLog(String szMsg) {
		Logger.errorLog(LOG_CARD_SEPARATOR + "IsoCard: " + szMsg);
	}

	/**
	 * Affiche un debug.
	 * 
	 * @param szMsg
	 *            le message a afficher
	 */
	protected void debugLog(String szMsg) {
		if (bLogLibrary) {
			// An empty message is logged as a single space, without the separator prefix.
			if (szMsg.length() > 0) {
				Logger.debugLog(LOG_CARD_SEPARATOR + "IsoCard: " + szMsg);
			} else {
				Logger.debugLog(" ");
			}
		}
	}

	public String getHistoricalBytes() {
		// Returns an empty string when there is no tag; otherwise returns the tag's historical
		// bytes as produced by UtilText.bytesToHexaString.
		return (m_isoDep != null ? UtilText.bytesToHexaString(m_isoDep
				.getHistoricalBytes()) : "");
	}

	public String getSwError() {
		// Reads m_apduResponse, which keeps the last raw reply even when exchangeAPDU returned
		// null for a rejected status. After a failed command, this is where the real status word
		// can be read.
		return Apdu.getSwVerbose(m_apduResponse);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Méthodes de base
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean connect() {

		if (m_isoDep != null) {
			try {
				// An open connection is closed first, so each call starts a fresh session; the
				// result is whether the tag reports connected afterwards.
				if (m_isoDep.isConnected()) {
					m_isoDep.close();
				}

				m_isoDep.connect();
				return m_isoDep.isConnected();
			} catch (IOException ex) {
				// The IOException text is kept for getLastException and false is returned.
				m_lastException = ex.getMessage();
				errorLog("connect() Exception: " + m_lastException);
			}
		} else {
			errorLog("connect() ISO tag NULL");
		}
		return false;
	}

	public synchronized String getLastException() {
		return m_lastException;
	}

	protected boolean close() {
		if (m_isoDep != null) {
			try {
				// Returns true only when close completes without an IOException.
				m_isoDep.close();
				return true;
			} catch (IOException ex) {
				m_lastException = ex.getMessage();
				errorLog("close() Exception: " + m_lastException);
			}
		} else {
			errorLog("close() ISO tag NULL");
		}
		return false;
	}

	protected boolean isConnected() {
		if (m_isoDep != null) {
			return m_isoDep.isConnected();
		} else {
			errorLog("isConnected() ISO tag NULL");
		}
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Utilisation des APDU
	//
	// /////////////////////////////////////////////////////////////////////////
	protected byte[] exchangeAPDU(byte[] apdu) {
		byte[] apOut = null;
		if (m_isoDep != null) {
			try {
				// Start time for the duration written to the log.
				long lMS = System.currentTimeMillis();
				// The raw reply is stored before the status check, so m_apduResponse holds it
				// whatever the outcome.
				m_apduResponse = m_isoDep.transceive(apdu);
				if (Apdu.isOK(m_apduResponse)) {
					debugLog("exchangeAPDU("
							+ UtilText.bytesToHexaString(apdu)
							+ ") DONE: "
							+ UtilText.bytesToHexaString(m_apduResponse)
							+ " in " + (System.currentTimeMillis() - lMS)
							+ " ms");
					// The returned array still ends with the two status bytes; Apdu.getData strips
					// them.
					apOut = m_apduResponse;
				} else {
					errorLog("exchangeAPDU("
							+ UtilText.bytesToHexaString(apdu)
							+ ") FAILED: "
							+ UtilText.bytesToHexaString(m_apduResponse)
							+ " in " + (System.currentTimeMillis() - lMS)
							+ " ms");
				}
			} catch (Exception ex) {
				// Any exception lands here, including the IOException raised when the tag leaves
				// the field, and apOut stays null.
				m_lastException = ex.getMessage();
				errorLog("exchangeAPDU("
						+ UtilText.bytesToHexaString(apdu)
						+ ") Exception: " + m_lastException);
			}
		} else {
			errorLog("exchangeAPDU("
					+ UtilText.bytesToHexaString(apdu)
					+ ") ISO tag NULL");
		}
		return apOut;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Select
	//
	// /////////////////////////////////////////////////////////////////////////
	protected byte[] select(byte[] selectApdu) {
		// The argument is an application ID, not a full command, and it is wrapped into a
		// SELECT-by-name APDU first. A null result covers a missing tag, a failed exchange and a
		// rejected status alike.
		selectApdu = Apdu.getSelectApdu(selectApdu);
		return exchangeAPDU(selectApdu);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Select MF
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean selectMF() {
		return selectXF(0x3F00, MF);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Select DF
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean selectDF(int id) {
		return selectXF(id, DF);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Select EF
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean selectEF(int id) {
		return selectXF(id, EF);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Select XF
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean selectXF(int unFileID, int typeXF) {
		boolean bRet = false;
		try {
			// The file ID is split big-endian into two bytes, so 0x3F00 gives 0x3F, 0x00. IDs from
			// 0x10000 up lose their high bits.
			byte[] uchByFileID = { (byte) (unFileID / 256),
					(byte) (unFileID % 256) };
			// Seven bytes: a header with P1 = typeXF (MF, DF or EF from selectMF, selectDF,
			// selectEF) and Lc = 2, then the file ID at DATA.
			byte[] apdu = new byte[Apdu.APDU_LEN + uchByFileID.length];
			apdu[Apdu.CLA] = 0x00;
			apdu[Apdu.INS] = (byte) Apdu.INS_SELECT;
			apdu[Apdu.P1] = (byte) typeXF;
			apdu[Apdu.P2] = 0x00;
			apdu[Apdu.LC] = 0x02;
			System.arraycopy(uchByFileID, 0, apdu, Apdu.DATA,
					uchByFileID.length);
			byte[] rapdu = exchangeAPDU(apdu);
			if (Apdu.isOK(rapdu)) {
				bRet = true;
				errorLog("selectXF(0x" + String.format("%02X ", unFileID)
						+ "," + typeXF + ") DONE with "
						+ UtilText.bytesToHexaString(Apdu.getData(rapdu)));
			} else {
				// rapdu is null here whenever exchangeAPDU rejected the reply, so getSwVerbose
				// prints its null message; the actual status word is available through getSwError.
				errorLog("selectXF(0x" + String.format("%02X ", unFileID)
						+ "," + typeXF + ") FAILED SW= "
						+ Apdu.getSwVerbose(rapdu));
			}
		} catch (Exception ex) {
			m_lastException = ex.getMessage();
			errorLog("selectXF(0x" + String.format("%02X ", unFileID) + ","
					+ typeXF + ") Exception: " + m_lastException);
		}
		return bRet;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Verify
	//
	// /////////////////////////////////////////////////////////////////////////
	protected boolean verifyCode(String szSecretCode, byte bKeyNumber) {
		boolean bRet = false;
		try {
			byte[] bytesCode = UtilText.stringToByteArray(szSecretCode);
			// The converted code must be exactly 8 bytes; any other length is logged and rejected
			// without contacting the card.
			if (bytesCode.length == 8) {
				byte[] apdu = new byte[Apdu.APDU_LEN + bytesCode.length];
				apdu[Apdu.CLA] = 0x00;
				apdu[Apdu.INS] = (byte) Apdu.INS_VERIFY;
				apdu[Apdu.P1] = 0x00;
				// P2 selects which key the code is checked against.
				apdu[Apdu.P2] = bKeyNumber;
				apdu[Apdu.LC] = (byte) bytesCode.length;
				System.arraycopy(bytesCode, 0, apdu, Apdu.DATA,
						bytesCode.length);
				byte[] rapdu = exchangeAPDU(apdu);
				if (Apdu.isOK(rapdu)) {
					bRet = true;
				} else {
					// Log messages show XXXX in place of the code, so the secret never reaches the
					// log.
					errorLog("verifyCode(XXXX) FAILED SW= "
							+ Apdu.getSwVerbose(rapdu));
				}
			} else {
				errorLog("verifyCode(XXXX) invalid secret code length ");
			}
		} catch (Exception ex) {
			m_lastException = ex.getMessage();
			errorLog("verifyCode(XXXX) Exception: " + m_lastException);
		}
		return bRet;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Read Binary Cmds
	//
	// /////////////////////////////////////////////////////////////////////////
	protected byte[] readBinary(int offset, int le) {
		try {
			byte[] apdu = new byte[Apdu.APDU_LEN];
			apdu[Apdu.CLA] = 0x00;
			apdu[Apdu.INS] = (byte) Apdu.INS_READ_BINARY;
			// The offset is split across P1 and P2, e.g. 300 gives P1 = 1, P2 = 44. Offsets from
			// 65536 up wrap.
			apdu[Apdu.P1] = (byte) (offset / 256);
			apdu[Apdu.P2] = (byte) (offset % 256);
			// The expected length goes in byte 4, since LC and LE are the same index, and the
			// (byte) cast maps 256 to 0.
			apdu[Apdu.LC] = (byte) (le);
			byte[] rapdu = exchangeAPDU(apdu);
			if (Apdu.isOK(rapdu)) {
				// Returns only the data part without the status word; every failure path ends in
				// null.
				return Apdu.getData(rapdu);
			} else {
				errorLog("readBinary(" + le + ") FAILED SW= "
						+ Apdu.getSwVerbose(rapdu));
			}
		} catch (Exception ex) {
			m_lastException = ex.getMessage();
			errorLog("readBinary(" + le + ") Exception: "
					+ m_lastException);
		}
		return null;
	}
}
