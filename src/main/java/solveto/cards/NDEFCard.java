package solveto.cards;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

/**
 * Classe utilisée pour la lecture de carte NDEF. S'occupe de trier les informations des cartes NDEF.
 */
public class NDEFCard {

    /**
     * NDEF external record types that identify vCard and JPEG payloads.
     */
    private String urnVcard = "urn:nfc:ext:solveto:vcard";
    private String urnJpeg = "urn:nfc:ext:solveto:jpeg";

    /**
     * Constructeur.
     */
    public NDEFCard() {
    }

    /**
     * Lecture des données sur une carte NDEF.
     * Renvoie un tableau d'octets si tout ce passe bien, m'ais renvoie null si rencontre un problème.
     *
     * @param tag l'object Tag qui représente la class NDEF
     * @return un tableau d'octets à 2 dimensions qui contient les données vCard, JPEG et URL
     */
    public byte[][] readData(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        byte[][] result;
        // Any failure, including a tag with no Ndef support, makes the method return null.
        // ndef.close is skipped on that path.
        try {
            ndef.connect();
            NdefMessage msg = ndef.getNdefMessage();

            result = readRecords(msg);

            ndef.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Lit le message NDEF et extrait les données.
     *
     * @param msg le message NDEF contenu sur la carte
     * @return un tableau d'octets à 2 dimensions qui contient les données vCard, JPEG et URL
     */
    public byte[][] readRecords(NdefMessage msg) throws Exception {
        // Slots are vCard, image and URL. A slot whose record is missing keeps its default 1-byte
        // zero array, not null.
        byte[][] res = new byte[3][1];

        final byte offsetVcard = 0;
        final byte offsetImage = 1;
        final byte offsetUrl = 2;

        if (msg != null) {
            NdefRecord[] records = msg.getRecords();
            for (int i = 0; i < records.length; i++) {
                String type = new String(records[i].getType());
                byte[] payload = records[i].getPayload();

                // When several records share a type, the last one read wins.
                if (type.equals(urnVcard)) {
                    res[offsetVcard] = payload;
                } else if (type.equals(urnJpeg)) {
                    res[offsetImage] = payload;
                } else if (type.equals("Sp") || type.equals("U")) {
                    res[offsetUrl] = payload;
                }
            }
            return res;
        }
        return null;

    }

    /**
     * Lecture du message NDEF lu. Crée l'object NdefMessage afin de bien lire la carte, puis appele la fonction
     * readRecords.
     *
     * @param rawMsgs les messages NDEF bruts reçus
     * @return un tableau d'octets à 2 dimensions qui contient les données vCard, JPEG et URL
     */
    public byte[][] readDataFromNDEFMessage(Parcelable[] rawMsgs) {
        NdefMessage msg = null;
        if (rawMsgs != null) {
            // Only the first raw message is read, and an empty array throws out of this method.
            msg = ((NdefMessage) rawMsgs[0]);
        }
        byte[][] result = null;
        try {
            result = readRecords(msg);
        } catch (Exception e) {
            // Message illisible : on renvoie null
        }
        return result;
    }
}
