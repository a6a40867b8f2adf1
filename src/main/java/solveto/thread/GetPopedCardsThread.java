package solveto.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

import me.solveto.app.R;

import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.JSONParser;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.webservice.CardAPI;

/**
 * Cette classe permet de récupérer une carte à partir d'un uid et de l'enregistrer ensuite localement dans le mobile.
 * Ce thread ne s'occupe pas de télécharger les images associées à la carte que l'on ajoute dans le PopBook
 * Ce thread notifie via un broadcastReceiver quand l'ajout de la carte s'est effectué
 */
public class GetPopedCardsThread extends Thread {

    //Permet de créer un intent pour notifier avec un broadcast l'application que le traitement des cartes dans le background est terminé
    public final static String BROADCAST_ACTION = "me.solveto.app.getpopedcards";

    private Context context;
    private String[] uids;
    private Intent intentBroadcast = null;

    /**
     * Each string is a card uid passed to the card API, one request per entry.
     */
    public GetPopedCardsThread(String[] uids, Context ctx){
        super();
        this.uids = uids;
        this.context = ctx;
        this.intentBroadcast = new Intent(BROADCAST_ACTION);
    }

    /**
     * The broadcast is sent only when every uid was fetched; the first failure aborts the
     * remaining uids and shows a toast instead.
     */
    @Override
    public void run() {
        String responseBody = null;

        try {
            for(int i=0; i < uids.length; i++){
                responseBody = CardAPI.getCard(uids[i]);
                parseResponse(responseBody);
            }
            //Son intentBroadcast est chargé d'informer avec un broadcast receiver que les cartes ont été traitées
            this.context.sendBroadcast(intentBroadcast);
        }
        catch (InternalServerErrorException e){
            toast(R.string.server_error);
        }
        catch (ServiceUnavailableException e){
            toast(R.string.http_error_503);
        }
        catch (GatewayTimeOutException e){
            toast(R.string.http_error_504);
        }
        catch (IOException e){
            toast(R.string.error_communicate_server);
        } catch (UnauthorizedException e) {
            toast(R.string.pls_reconnect);
        }

    }

    /**
     * The toast is shown from the main thread, as this thread has no looper.
     */
    private void toast(final int text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(text), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cette fonction permet de parser la carte reçu du serveur puis de l'insérer localement dans le mobile
     * @param responseBody, carte au format JSON reçu du serveur
     */
    private void parseResponse(String responseBody){
        // Cards parsed without a uid are skipped silently.
        ContactCard newContact = JSONParser.parseContactCard(responseBody);

        if(!newContact.getUID().isEmpty()){
            //Enregistrement dans l'appareil si la carte n'y existe pas déjà
            DAOContactCard daoC = DAOContactCard.getInstance(context);
            // The DAO singleton is locked so open, check, insert and close run as one unit against
            // other threads using the same instance; a card already stored is left untouched.
            synchronized (daoC){
                daoC.open();
                if(!daoC.contactExists(newContact.getUID())){
                    daoC.createContact(newContact);
                }
                daoC.close();
            }
        }

    }
}
