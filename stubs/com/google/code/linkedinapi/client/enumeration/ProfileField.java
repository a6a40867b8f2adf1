/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 */
package com.google.code.linkedinapi.client.enumeration;

public enum ProfileField {
	ID,
	FIRST_NAME,
	PUBLIC_PROFILE_URL
}
