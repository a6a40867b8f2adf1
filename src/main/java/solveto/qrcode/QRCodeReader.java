/*
 * Pulls a card UID out of a scanned QR link, taken either as a plain string or from an intent's
 * data string.
 */
package solveto.qrcode;

import android.content.Intent;

/**
 * Cette classe permet de parser le code qrcode et de gérer les cas d'erreurs
 */
public class QRCodeReader {

    public static String parseUidQrCode(String str){
        String result = null;
        String urlQrCode = "https://www.cardshare.example/cards/qrcode/";

        if (str.contains(urlQrCode) && str.indexOf("/cloudpage") > str.indexOf(urlQrCode)) {
            // For the prefix followed by "abc/cloudpage", the slice is the prefix plus "abc", and
            // splitting on the prefix leaves "abc"; any other input returns null.
            result = str.substring(str.indexOf(urlQrCode),str.indexOf("/cloudpage"));
            if (result.startsWith(urlQrCode))
                result = result.split(urlQrCode)[1];
            else
                result = null;
        }

        return result;
    }


    public static String readUIDFromIntent(Intent intent) {
        String url = intent.getDataString();
        return parseUidQrCode(url);
    }

}
