package solveto.profile_picture;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import solveto.imagedecoder.BitmapImage;
import solveto.imagedecoder.ImageDecoder;

/**
 * Cette classe permet de gérer l'enregistrement d'une photo de profil
 */
public class ProfilePictureManager {

    /**
     * Cette fonction permet d'enregistrer dans un fichier une image au format JPG2000
     * @param data, contient les données de l'image
     * @param fileName, nom du fichier d'enregistrement
     * @param ctx, contexte de l'application
     */
    public static void saveFromByteArrayJ2000(byte[] data, String fileName, Context ctx){

        //Décompression de l'image en jpeg, PNG, bmp...
        BitmapImage bmpImage = ImageDecoder.decodeImage(data);
        // The file stays unset when decoding returns null, so nothing is written and any existing
        // file keeps its old content.
        File fPhotoProfil;

        //Enregistrement au format PNG (car sans perte), dans un emplacement privé de l'application
        try {
            fPhotoProfil = ctx.getFileStreamPath(fileName);
            if(bmpImage != null) {
                Bitmap bmp = bmpImage.getImage();
                FileOutputStream out = new FileOutputStream(fPhotoProfil);
                // PNG is lossless, so the quality value has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, out);
                out.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
