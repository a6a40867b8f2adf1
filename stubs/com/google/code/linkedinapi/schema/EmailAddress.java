/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 */
package com.google.code.linkedinapi.schema;

public class EmailAddress {
	private String emailAddress;

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
