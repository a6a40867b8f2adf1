/*
 * Asks the web service for the version recorded under an application name, with one GET request
 * through WebServiceManager, and returns the raw response text unparsed.
 */
package solveto.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;

/**
 * AppVersionAPI
 *
 */
public class AppVersionAPI {


	/* API */
	private static final String URL = "https://www.cardshare.example/webservice/v1/";
	private static final String VERSION = "appversion/version";

	public static String getAppVersion(String appName)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {

		WebServiceManager wsm = new WebServiceManager();
		String res = "";
			String url;
			// A null name sends no request and returns the empty string; so does the encoding
			// failure caught below, while errors from the request itself reach the caller.
			if (appName != null) {
				try {
					url = URL + VERSION + "?name="
							+ URLEncoder.encode(appName, "UTF-8");
					res = wsm.sendGet(url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			
		}
		return res;
	}

}
