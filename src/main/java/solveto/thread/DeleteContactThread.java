package solveto.thread;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.webservice.SynchronizeAPI;

/**
 * Cette classe permet de supprimer des contacts du serveur de solveto
 */
public class DeleteContactThread extends Thread{
    private ArrayList<String> uids;
    private Intent intentBroadcast401;
    private Context context;

    public DeleteContactThread(ArrayList<String> u, Context ctx){
        this.uids = u;
        this.intentBroadcast401 = new Intent("solveto.401");
        this.context = ctx;
    }

    @Override
    public void run() {
        // Nothing is sent when no user is logged in.
        if(UserSession.logged){
            try {
                String responseBody = SynchronizeAPI.deleteContact(uids);

                // The server reports an expired session as the body "401" or as HTTP 401; any
                // other body, and every other exception, is ignored.
                if(responseBody.equals("401")){
                    context.sendBroadcast(intentBroadcast401); //On previent l'utilisateur que la session oauth a expiré
                }

            } catch (UnauthorizedException e) {
                context.sendBroadcast(intentBroadcast401);
            } catch (Exception e) {
            }
        }
    }
}
