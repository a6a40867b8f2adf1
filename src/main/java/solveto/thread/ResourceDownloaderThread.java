/*
 * Fills the app's private file storage with the images each card needs, first for the user's own
 * cards and then for contact cards, all on this background thread. Profile and face files are
 * named from the card, and one that already exists is left alone; a missing one is downloaded from
 * the card's URL or, when there is no URL, written from a bundled default picture. Face-image URLs
 * are fetched from the server only when a face file is missing. Broadcasts tell listeners when a
 * card's images were written, and an exception on one card is caught so the loop moves on to the
 * next.
 */
package solveto.thread;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.Card;
import solveto.db.ContactCard;
import solveto.db.PersonalCard;
import solveto.utils.Utils;
import solveto.webservice.CardAPI;
import solveto.webservice.ResponseParser;

/**
 * Cette classe permet de télécharger les images des contacts et de ses propres cartes
 */
public class ResourceDownloaderThread extends Thread{

    /**
     * Contact cards to process; when null or empty, no contact images are fetched.
     */
    private ArrayList<ContactCard> listPOPBook = null;
    /**
     * The user's own cards, handled before the contacts; when null or empty they are skipped.
     */
    private ArrayList<PersonalCard> myCards = null;
    private Context context;
    /**
     * One intent shared by all personal cards and sent each time a personal face image is written,
     * so receivers learn that a preview changed but not which card.
     */
    private Intent intentBroadCastPers;

    public ResourceDownloaderThread(ArrayList<ContactCard> l, ArrayList<PersonalCard> mc, Context c){
        this.listPOPBook = l;
        this.myCards = mc;
        this.context = c;
        this.intentBroadCastPers = new Intent("solveto.pers_card_preview");
    }

    /**
     * Runs the two passes in turn on this thread, so every personal card is finished before any
     * contact card starts.
     */
    @Override
    public void run() {

        getMyCardsImages();
        getPOPBookImages();

    }


    /******************************************************************************
     ************************ METHODES POUR PHOTOS (RE)SOURCES ********************
     ******************************************************************************/


    /**
     * Cette fonction permet d'enregistrer une image à partir d'une image par défaut enregistrée dans les
     * ressources de l'application.
     * @param photoFile, fichier de destination
     * @param icon, identifiant de la ressource image
     */
    private void saveResourceToFile(File photoFile, int icon){
        // Decodes the bundled drawable so it can be written to a file in the same way as a
        // downloaded image; the quality of 100 below has no effect on PNG output.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);
        try{
            FileOutputStream outStream = new FileOutputStream(photoFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        }
        catch(Exception e){
            // A write failure is only printed, and callers still send their broadcast afterwards.
            e.printStackTrace();
        }
    }


    private void testWear(Card c){
        Intent mapIntent = new Intent();
        PendingIntent mapPendingIntent =
                PendingIntent.getActivity(context, 0, mapIntent, 0);

        NotificationCompat.BigTextStyle postNotificationBigStyle = new NotificationCompat.BigTextStyle();
        postNotificationBigStyle.bigText(c.getTitle()+"\n"+c.getCompany());
        int notificationId = 1;

        Bitmap largeIcon = BitmapFactory.decodeFile(context.getFileStreamPath(c.getProfilePictureFileName()).getPath());
        NotificationCompat.Action actionFacebook = new NotificationCompat.Action.Builder(R.drawable.icon_facebook,
                "Son Facebook", mapPendingIntent)
                .build();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(c.getName())
                        .setContentIntent(mapPendingIntent)
                        .extend(new NotificationCompat.WearableExtender()
                                .addAction(actionFacebook))
                        .setStyle(postNotificationBigStyle);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Cette fonction permet de récupérer les images en provenance du serveur des cartes du POPBook
     */
    private void getPOPBookImages() {
        if(listPOPBook != null && !listPOPBook.isEmpty()){
            // Each contact is handled on its own: an exception inside the try ends only that
            // card's work, and the empty catch below drops it silently.
            for(int k = 0; k< listPOPBook.size(); k++) {
                try {
                    Card tempCard = listPOPBook.get(k);
                    // The action carries the UID, so UID abc gives "solveto.contact.abc" and a
                    // receiver can listen for one contact; the same intent is sent for the profile
                    // image and for the front image.
                    Intent intentBroadcast = new Intent("solveto.contact." + tempCard.getUID());

                    File imgFront = context.getFileStreamPath(tempCard.getUID() + "_front.jpg");
                    // The profile file name comes from the card itself, unlike the front file,
                    // which is always the UID followed by "_front.jpg".
                    File imgProfile = context.getFileStreamPath(tempCard.getProfilePictureFileName());

                    //Gestion de la photo de profil
                    if(!imgProfile.exists()){
                        // A non-empty profile URL is downloaded, while a null or empty one gets
                        // the default picture; either way the broadcast follows.
                        if(tempCard.getUrlProfil() != null && !tempCard.getUrlProfil().isEmpty()) //download image from the server
                            Utils.downloadImgFromUrl(tempCard.getUrlProfil(), imgProfile);
                        else // save default image to the device
                            saveResourceToFile(imgProfile, R.drawable.default_picture);

                        //On notifie l'application via broadcast que l'image d'une carte de son popbook est terminée
                        context.sendBroadcast(intentBroadcast);
                    }


                    //Gestion de l'image de la face avant de la carte
                    if(!imgFront.exists()) {
                        // The server is asked for the card's resources only when the front file is
                        // missing, and the parsed result replaces tempCard so that the front URL
                        // used below is the fresh one.
                        String responseStr = CardAPI.getCardResource(tempCard.getUID());
                        tempCard = ResponseParser.parseCardResource(responseStr, tempCard);
                    }

                    if(!imgFront.exists()){
                        // Same choice as for the profile: download when a front URL is present,
                        // otherwise store the card_not_found image, then broadcast.
                        if(tempCard.getUrlFront() != null && !tempCard.getUrlFront().isEmpty())	//download image from the server
                            Utils.downloadImgFromUrl(tempCard.getUrlFront(), imgFront);
                        else // save default image to the device
                            saveResourceToFile(imgFront, R.drawable.card_not_found);

                        //On notifie l'application via broadcast que l'image d'une carte de son popbook est terminée
                        context.sendBroadcast(intentBroadcast);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Cette fonction récupère toutes les images de toutes cartes d'un utilisateur connecté, puis les enregistre dans l'appareil local
     */
    private void getMyCardsImages(){
        if(myCards != null && !myCards.isEmpty()){
            for(int k=0; k<myCards.size(); k++){
                // Errors are caught per card and logged below, so the remaining personal cards are
                // still processed.
                try{
                    PersonalCard tempCard = myCards.get(k);

                    // Personal cards keep both faces, named from the UID, so UID abc gives
                    // "abc_back.jpg" and "abc_front.jpg".
                    File imgBack  = context.getFileStreamPath(tempCard.getUID() + "_back.jpg");
                    File imgFront = context.getFileStreamPath(tempCard.getUID() + "_front.jpg");
                    File imgProfile  = context.getFileStreamPath(tempCard.getProfilePictureFileName());

                    // Unlike the contact pass, no broadcast follows the personal profile picture.
                    if(!imgProfile.exists()){
                        if(tempCard.getUrlProfil() != null && !tempCard.getUrlProfil().isEmpty())
                            Utils.downloadImgFromUrl(tempCard.getUrlProfil(), imgProfile);
                        else // save default image to the device
                            saveResourceToFile(imgProfile, R.drawable.default_picture);
                    }

                    // One resource request serves both faces and is made when either face file is
                    // missing.
                    if(!imgBack.exists() || !imgFront.exists()){
                        String responseStr = CardAPI.getCardResource(tempCard.getUID());
                        // The cast assumes the parser returns a PersonalCard when given one; if it
                        // does not, the ClassCastException lands in the catch below and this card
                        // stops there.
                        tempCard = (PersonalCard)ResponseParser.parseCardResource(responseStr, tempCard);

                    }

                    // The back face is downloaded or filled with the default image, and then the
                    // shared personal broadcast is sent.
                    if(!imgBack.exists()){
                        if(tempCard.getUrlBack() != null && !tempCard.getUrlBack().isEmpty())	//download image from the server
                            Utils.downloadImgFromUrl(tempCard.getUrlBack(), imgBack);
                        else // save default image to the device
                            saveResourceToFile(imgBack, R.drawable.card_not_found);

                        context.sendBroadcast(intentBroadCastPers);

                    }

                    // The front face is handled the same way, so a card missing both faces sends
                    // two broadcasts.
                    if(!imgFront.exists()){
                        if(tempCard.getUrlFront() != null && !tempCard.getUrlFront().isEmpty())	//download image from the server
                            Utils.downloadImgFromUrl(tempCard.getUrlFront(), imgFront);
                        else // save default image to the device
                            saveResourceToFile(imgFront, R.drawable.card_not_found);

                        context.sendBroadcast(intentBroadCastPers);

                    }

                    // Design images have no existence check, so they are downloaded again on every
                    // run whenever the design holds their URLs, overwriting the earlier files.
                    if(tempCard.getCardDesign()!=null){
                        File imgBackBg = context.getFileStreamPath(tempCard.getUID() + "_back_bg.jpg");
                        File imgFrontBg = context.getFileStreamPath(tempCard.getUID() + "_front_bg.jpg");

                        // Each background is fetched only when its URL is not null.
                        if(tempCard.getCardDesign().getBackgroundBackUrl() != null)
                            Utils.downloadImgFromUrl(tempCard.getCardDesign().getBackgroundBackUrl(), imgBackBg);

                        if(tempCard.getCardDesign().getBackgroundFrontUrl() != null)
                            Utils.downloadImgFromUrl(tempCard.getCardDesign().getBackgroundFrontUrl(), imgFrontBg);

                        // A picture is fetched only when both the picture and its URL are set, and
                        // it is saved as the UID followed by "_front_picture.jpg" or
                        // "_back_picture.jpg".
                        if(tempCard.getCardDesign().getPicFront()!=null && tempCard.getCardDesign().getPicFront().getUrl()!=null){
                            File fPhotoFrontBg = context.getFileStreamPath(tempCard.getUID() + "_front_picture.jpg");
                            Utils.downloadImgFromUrl(tempCard.getCardDesign().getPicFront().getUrl(), fPhotoFrontBg);
                        }

                        if(tempCard.getCardDesign().getPicBack()!=null && tempCard.getCardDesign().getPicBack().getUrl()!=null){
                            File fPhotoBackBg = context.getFileStreamPath(tempCard.getUID() + "_back_picture.jpg");
                            Utils.downloadImgFromUrl(tempCard.getCardDesign().getPicBack().getUrl(), fPhotoBackBg);
                        }
                    }
                }
                catch(Exception e){
                    // The card's error message is logged and the loop continues with the next
                    // card.
                    Log.e("SolveTo", "Error "+e.getMessage());
                }
            }
        }
    }
}
