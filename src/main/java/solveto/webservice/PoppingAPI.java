/*
 * Records a received card in the popbook on the server, with one POST that carries the card's UID,
 * its coordinates, the place name and where the pop came from. The endpoint and the identity
 * fields depend on the static UserSession state at call time. A logged-in user goes to the v4
 * authenticated endpoint with the session email and token. Anyone else goes to the v3 endpoint
 * with Constants.userId as the user token.
 */
package solveto.webservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import solveto.db.ContactCard;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.utils.Constants;

/**
 * PoppingAPI
 *
 */
public class PoppingAPI {

	/**
	 * Add the other person's card to the popbook with given parameters
	 * @param card
	 * @param source
	 * @return
	 * @throws ServiceUnavailableException
	 * @throws InternalServerErrorException
	 * @throws IOException
	 * @throws GatewayTimeOutException
	 * @throws UnauthorizedException
	 */
	public static String sendPop(ContactCard card, String source)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {

		WebServiceManager wsm = new WebServiceManager();
		String url;
		// Holds the six fixed fields plus the two identity fields added by the branch below, eight
		// at most.
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("uid", card.getUID()));
		params.add(new BasicNameValuePair("interface","PHONE|android"));
		// Coordinates are sent as decimal strings, so 48.85 becomes "48.85".
		params.add(new BasicNameValuePair("latitude", Double
				.toString(card.getLattitude())));
		params.add(new BasicNameValuePair("longitude", Double
				.toString(card.getLongitude())));
		params.add(new BasicNameValuePair("location_name", card.getPlace()));
		params.add(new BasicNameValuePair("source", source));

		// The logged flag picks both the URL and the identity fields, so the two must change
		// together.
		if (UserSession.logged) {
			url = "https://www.cardshare.example/webservice/v4/authenticated/popbook/add_card";
			params.add(new BasicNameValuePair("auth_token",
					UserSession.oauthToken));
			params.add(new BasicNameValuePair("user_email", UserSession.email));
		} else {
			url = "https://www.cardshare.example/webservice/v3/popbook/add_card";
			params.add(new BasicNameValuePair("user_token", Constants.userId));

		}
		return wsm.sendPost(url, params);
	}
}
