/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInAccessToken {

	LinkedInAccessToken() {
	}
}
