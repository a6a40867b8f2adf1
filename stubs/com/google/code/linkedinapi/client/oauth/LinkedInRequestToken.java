/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken {
	private final String token;
	private final String authorizationUrl;

	LinkedInRequestToken(String token, String authorizationUrl) {
		this.token = token;
		this.authorizationUrl = authorizationUrl;
	}

	public String getToken() {
		return token;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
}
