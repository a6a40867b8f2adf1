/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 * The stand-in user (screen name from the system property stub.twitter.screenname) authorises
 * every request at once: the authentication URL is the callback URL itself, carrying the request
 * token and its verifier.
 */
package twitter4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter {
	/**
	 * The verifier handed out with each request token.
	 */
	private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());
	private AccessToken accessToken;

	Twitter() {
	}

	public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
		String token = UUID.randomUUID().toString();
		String verifier = UUID.randomUUID().toString();
		verifiers.put(token, verifier);
		String url = callbackURL + (callbackURL.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
		return new RequestToken(token, url);
	}

	public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
		if (oauthVerifier == null || !oauthVerifier.equals(verifiers.remove(requestToken.getToken())))
			throw new TwitterException("The verifier does not match the request token");
		return new AccessToken();
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public String getScreenName() throws TwitterException {
		if (accessToken == null)
			throw new TwitterException("Not authorised");
		return System.getProperty("stub.twitter.screenname", "test_user");
	}
}
