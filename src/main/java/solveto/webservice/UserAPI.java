/*
 * Runs account requests (sign in, sign up, social sign in and password reset) against the v1 users
 * endpoints, each through a new WebServiceManager. Email and password logins post form bodies,
 * while the Facebook, LinkedIn and reset calls put their values in a URL-encoded query string and
 * use GET. Each method returns the raw response body. An encoding or JSON failure is only logged
 * and yields an empty string, while HTTP 401, 500, 503 and 504 surface as the declared exceptions.
 */
package solveto.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;

public class UserAPI {

    /**
     * Posts email and password as a UTF-8 form body, keeping both out of the URL, and returns the
     * response body as text.
     */
    public static String signIn(String email, String password)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String res = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        try {
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));

            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/users"
                    + "/sign_in";

            res = wsm.sendPost(url, params);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static String signUp(String email, String password,
                                String version) throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String res = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        JSONObject jsonVersion = new JSONObject();

        try {
            jsonVersion.put("version", version);

            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            // terms_and_conditions carries a small JSON object, so version 2.1 is sent as
            // {"version":"2.1"}.
            params.add(new BasicNameValuePair("terms_and_conditions",
                    jsonVersion.toString()));

            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/users"
                    + "/sign_up";

            res = wsm.sendPost(url, params);

        } catch (JSONException e) {
            // The put runs before sendPost, so if it fails no request is made and the empty res is
            // returned.
            e.printStackTrace();
        }

        return res;
    }

    public static String signInFacebook(String email, String fb_uid)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String res = "";

        try {
            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/users"
                    + "/sign_in_fb"
                    + "?email="
                    + URLEncoder.encode(email, "utf-8")
                    + "&facebook_uid="
                    + URLEncoder.encode(fb_uid, "utf-8");

            res = wsm.sendGet(url);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static String signInLinkedin(String email, String linkedinUid)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        String res = "";

        try {
            // Same shape as signInFacebook, with linkedin_uid as the second query parameter.
            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/users"
                    + "/sign_in_linkedin"
                    + "?email="
                    + URLEncoder.encode(email, "utf-8")
                    + "&linkedin_uid="
                    + URLEncoder.encode(linkedinUid, "utf-8");

            res = wsm.sendGet(url);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static String resetPassword(String email)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {
        WebServiceManager wsm = new WebServiceManager();

        String res = "";

        try {
            // Only the email is sent. Statuses other than 401, 500, 503 and 504 do not throw, so
            // any other outcome reaches the caller only through the returned body.
            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/users"
                    + "/reset_password"
                    + "?email="
                    + URLEncoder.encode(email, "utf-8");

            res = wsm.sendGet(url);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }
}
