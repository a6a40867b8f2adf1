package solveto.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.DAOPersonalCard;
import solveto.db.JSONParser;
import solveto.db.PersonalCard;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.webservice.CardAPI;
import solveto.webservice.SynchronizeAPI;

/**
 * Synchronizes the POP book with the server. It sends the uid and updated_at of every contact and
 * the uids of the contacts deleted offline, then applies the reply: the contacts that it names as
 * deleted are removed, the cards of the POP book that it brings are updated, the cards popped
 * elsewhere are stored with their meeting date, and the images of them all are fetched by
 * ResourceDownloaderThread. The user's cards saved offline are sent first (CardAPI.syncMyCards).
 * The progress and the end go to the ProgressHandler as its message codes: 0 progress (arg1 done,
 * arg2 total), 1 success, 2 fail, 3 time out, 4 HTTP 503, 5 invalid token, 6 HTTP 500, 7 IOException.
 * Interrupting the thread cancels what is left to do.
 */
public class SynchroThread extends Thread {

    private Context context;
    private volatile Handler progressHandler;
    private Handler handler;

    /**
     * Must be built on the UI thread: the sync dialog tells the handler of this thread that it is
     * hidden, and from then on nothing is posted to it.
     */
    public SynchroThread(Context ctx) {
        this.context = ctx;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressHandler = null;
            }
        };
    }

    public Handler getHandler() {
        return handler;
    }

    public void setProgressHandler(Handler h) {
        this.progressHandler = h;
    }

    @Override
    public void run() {
        int what;
        try {
            what = synchronize(syncMyCards());
        } catch (GatewayTimeOutException e) {
            what = 3;
        } catch (ServiceUnavailableException e) {
            what = 4;
        } catch (UnauthorizedException e) {
            what = 5;
        } catch (InternalServerErrorException e) {
            what = 6;
        } catch (IOException e) {
            what = 7;
        } catch (JSONException e) {
            what = 2;
        }
        post(what, 0, 0);
    }

    /**
     * Sends the user's cards saved offline (flagged updated) and stores the server's copy of them,
     * which clears the flag.
     *
     * @return the cards stored, whose images are to be fetched
     */
    private ArrayList<PersonalCard> syncMyCards() throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {
        ArrayList<PersonalCard> updated = new ArrayList<PersonalCard>();
        ArrayList<PersonalCard> stored = new ArrayList<PersonalCard>();
        DAOPersonalCard dao = DAOPersonalCard.getInstance(context);
        synchronized (dao) {
            dao.open();
            for (PersonalCard card : dao.getAll()) {
                if (card.getUpdated() != null && card.getUpdated())
                    updated.add(card);
            }
            dao.close();
        }
        if (updated.isEmpty())
            return stored;

        ArrayList<PersonalCard> cards = JSONParser.parsePersonalCards(CardAPI.syncMyCards(updated, context));
        // The server answers the cards sent, in that order: those created offline (uid "") come
        // back with the uid that it gave them.
        ArrayList<PersonalCard> created = new ArrayList<PersonalCard>();
        for (PersonalCard card : updated) {
            if (card.getUID().isEmpty())
                created.add(card);
        }
        synchronized (dao) {
            dao.open();
            for (PersonalCard card : cards) {
                if (!dao.exists(card.getUID()) && !created.isEmpty())
                    dao.setUID(created.remove(0), card.getUID());
                if (dao.exists(card.getUID())) {
                    dao.update(card);
                    // The old images are removed so that the new ones are fetched.
                    context.getFileStreamPath(card.getUID() + "_front.jpg").delete();
                    context.getFileStreamPath(card.getUID() + "_back.jpg").delete();
                    stored.add(card);
                }
            }
            dao.close();
        }
        return stored;
    }

    /**
     * @return the message code of the end
     */
    private int synchronize(ArrayList<PersonalCard> myCards) throws JSONException, ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {
        ArrayList<ContactCard> contacts;
        ArrayList<ContactCard> deleted;
        DAOContactCard dao = DAOContactCard.getInstance(context);
        synchronized (dao) {
            dao.open();
            contacts = dao.getAllContact();
            deleted = dao.getAllDeletedContact();
            dao.close();
        }
        JSONArray jsonCards = new JSONArray();
        for (ContactCard c : contacts)
            jsonCards.put(new JSONObject().put("uid", c.getUID()).put("updated_at", c.getUpdatedAt()));
        JSONArray jsonDeleted = new JSONArray();
        for (ContactCard c : deleted)
            jsonDeleted.put(new JSONObject().put("uid", c.getUID()));

        String response = SynchronizeAPI.synchronize(jsonCards.toString(), jsonDeleted.toString());
        // The server reports an expired session as the body "401".
        if (response.equals("401"))
            return 5;
        JSONObject json = new JSONObject(response);
        JSONArray cards = json.getJSONArray("cards");
        JSONArray gone = json.getJSONArray("deleted");

        ArrayList<ContactCard> downloads = new ArrayList<ContactCard>();
        synchronized (dao) {
            dao.open();
            dao.deleteContactsDeleted();
            for (int i = 0; i < gone.length(); i++)
                dao.deleteContact(dao.getContactWithUid(gone.getString(i)));
            dao.close();
        }
        for (int i = 0; i < cards.length() && !isInterrupted(); i++) {
            ContactCard card = JSONParser.parseContactCard(cards.getJSONObject(i).toString());
            synchronized (dao) {
                dao.open();
                ContactCard local = dao.getContactWithUid(card.getUID());
                if (local != null) {
                    // The favourite flag is the user's own, not the server's.
                    card.setFavorite(local.getFavorite());
                    dao.updateContact(card);
                    // The old images are removed so that the new ones are fetched.
                    card.removeProfilePicture(context);
                    context.getFileStreamPath(card.getUID() + "_front.jpg").delete();
                } else {
                    dao.createContactWithoutDate(card);
                }
                dao.close();
            }
            downloads.add(card);
            post(0, i + 1, cards.length());
        }
        if (isInterrupted())
            return 2;

        // With no card to fetch, it only sends its broadcast, which refreshes the screens.
        new GetPopedCardsThread(new String[0], context).start();
        new ResourceDownloaderThread(downloads, myCards, context).start();
        return 1;
    }

    /**
     * Nothing is posted once the dialog is hidden or the sync cancelled.
     */
    private void post(int what, int arg1, int arg2) {
        Handler h = progressHandler;
        if (h != null && !isInterrupted())
            h.sendMessage(h.obtainMessage(what, arg1, arg2));
    }
}
