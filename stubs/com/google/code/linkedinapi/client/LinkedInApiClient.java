/*
 * Stand-in for the linkedin-j client of LinkedIn, a sign-in service that can't be reached here.
 * It answers for the one stand-in user set by the system properties below.
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.schema.EmailAddress;
import com.google.code.linkedinapi.schema.Person;

import java.util.Set;

public class LinkedInApiClient {

	LinkedInApiClient(LinkedInAccessToken accessToken) {
	}

	/**
	 * Only the requested fields are filled, as the service does.
	 */
	public Person getProfileForCurrentUser(Set<ProfileField> profileFields) {
		Person person = new Person();
		if (profileFields.contains(ProfileField.ID))
			person.setId(System.getProperty("stub.linkedin.id", "10000"));
		if (profileFields.contains(ProfileField.FIRST_NAME))
			person.setFirstName(System.getProperty("stub.linkedin.name", "Test"));
		if (profileFields.contains(ProfileField.PUBLIC_PROFILE_URL))
			person.setPublicProfileUrl(System.getProperty("stub.linkedin.profile", "https://linkedin.example/in/test-user"));
		return person;
	}

	public EmailAddress getEmailAddressForCurrentUser() {
		EmailAddress emailAddress = new EmailAddress();
		emailAddress.setEmailAddress(System.getProperty("stub.linkedin.email", "test.user@example.com"));
		return emailAddress;
	}
}
