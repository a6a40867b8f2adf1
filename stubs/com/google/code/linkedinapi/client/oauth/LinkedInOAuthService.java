/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 * The stand-in user authorises every request at once: the authorization URL is the callback URL
 * itself, carrying the request token and its verifier.
 */
package com.google.code.linkedinapi.client.oauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LinkedInOAuthService {
	/**
	 * The verifier handed out with each request token.
	 */
	private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());

	LinkedInOAuthService() {
	}

	public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
		String token = UUID.randomUUID().toString();
		String verifier = UUID.randomUUID().toString();
		verifiers.put(token, verifier);
		String url = callbackUrl + (callbackUrl.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
		return new LinkedInRequestToken(token, url);
	}

	public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
		if (oauthVerifier == null || !oauthVerifier.equals(verifiers.remove(requestToken.getToken())))
			throw new IllegalArgumentException("The verifier does not match the request token");
		return new LinkedInAccessToken();
	}
}
