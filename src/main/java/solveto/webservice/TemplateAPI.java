/*
 * Fetches template sync data with one GET whose templates query parameter is the caller's JSON
 * text, URL-encoded as UTF-8.
 */
package solveto.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;

public class TemplateAPI {

    public static String sync(String jsonTemplates)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

        WebServiceManager wsm = new WebServiceManager();

        // Returned empty when encoding throws; HTTP error statuses instead propagate from sendGet
        // as exceptions.
        String res = "";

        try {
            String url = "https://www.service-host.example/webservice"
                    + "/v1"
                    + "/templates"
                    + "/sync"
                    + "?templates="
                    + URLEncoder.encode(jsonTemplates, "utf-8");

            res = wsm.sendGet(url);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }
}
