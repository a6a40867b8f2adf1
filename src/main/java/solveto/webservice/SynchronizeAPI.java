/*
 * Sends card synchronization and card deletion requests to the authenticated v4 synchronize
 * endpoint through WebServiceManager, which throws on HTTP 401, 500, 503 or 504 and otherwise
 * returns the response body. Both methods read the email and auth token from UserSession's static
 * fields, so those must be set first. synchronize posts a form, while deleteContact sends a DELETE
 * with a form body.
 */
package solveto.webservice;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.utils.Constants;

public class SynchronizeAPI {

    public static String synchronize(String jsonCards, String jsonDeletedCards)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String url = "https://www.service-host.example/webservice"
                + "/v4"
                + "/authenticated"
                + "/synchronize";

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(5);

        params.add(new BasicNameValuePair("user_email", UserSession.email));
        params.add(new BasicNameValuePair("auth_token", UserSession.oauthToken));
        params.add(new BasicNameValuePair("phone_token",
                Constants.userId));
        // Both card lists arrive already serialized as JSON text and are sent unchanged as form
        // values.
        params.add(new BasicNameValuePair("cards_uids_with_update",
                jsonCards));
        params.add(new BasicNameValuePair("deleted_cards",
                jsonDeletedCards));

        return wsm.sendPost(url, params);
    }

    public static String deleteContact(ArrayList<String> uids)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String url = "https://www.service-host.example/webservice"
                + "/v4"
                + "/authenticated"
                + "/synchronize";

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);

        params.add(new BasicNameValuePair("user_email", UserSession.email));
        params.add(new BasicNameValuePair("auth_token", UserSession.oauthToken));
        // For uids a and b this value is [{"uid":"a"},{"uid":"b"}], and an empty list gives [].
        params.add(new BasicNameValuePair("uids",
                createJsonCards(uids).toString()));

        return wsm.sendDelete(url, params);
    }

    private static JSONArray createJsonCards(ArrayList<String> uids) {

        JSONArray cards = new JSONArray();

        for (int i = 0; i < uids.size(); i++) {
            JSONObject jsonUid = new JSONObject();

            try {
                jsonUid.put("uid", uids.get(i));
                cards.put(jsonUid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cards;
    }
}
