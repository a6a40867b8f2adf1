/*
 * Holds the fields common to a user's own card and a contact's card, with ContactCard adding where
 * and when a card was met. Plain getters and setters read and write protected fields, so
 * subclasses can also reach the fields directly. getName builds the display name from the two name
 * parts. The profile picture file is named by the card UID, so two card objects with the same UID
 * share one file. The whole object, maps and Medium included, is Serializable, so it can be passed
 * between components as one value.
 */
package solveto.db;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The fields shared by the user's own cards and the contacts' cards. serverId is the card UID.
 */
public class Card implements Serializable
{
	/**
	 * Fixed at 1L, so an instance serialized before a field was added still reads back, with the
	 * new field at its default.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Local row id; it stays null until setIdDB, which takes a plain int, is called.
	 */
	protected Integer idDB;
	/**
	 * Kept as text: setCardID(42) stores "42", and ContactCard.setCardid writes this same field
	 * directly.
	 */
	protected String cardId;
	/**
	 * Starts as "" rather than null, so getUID and getProfilePictureFileName need no null check on
	 * a new card. SynchroThread treats an empty UID as a card created offline that the server has
	 * not yet named.
	 */
	protected String serverId = "";
	protected String firstName;
	protected String lastName;
	protected String title;
	protected String company;
	protected String department;
	protected String tagline;
	protected String phone1;
	protected String phone2;
	protected String mail1;
	protected String mail2;
	protected String website;
	protected String address;
	protected String postalCode;
	protected String city;
	protected String country;
	protected boolean facebook;
	protected boolean linkedin;
	protected String facebookUid;
	protected String linkedinProfileUrl;
	protected String twitter;
	protected String skype;
	protected String updatedAt;
	protected String urlFront;
	protected String urlBack;
	protected String urlProfil;
	protected Medium medium;
	/**
	 * Both maps stay null until set, and each getter returns the stored map itself, so a caller
	 * that changes a returned map changes this card.
	 */
	protected HashMap<String, String> customValues;
	protected HashMap<String, String> privateValues;

	/**
	 * First and last name joined by a space, or "" when both are missing.
	 */
	public String getName()
	{
		// "Ann" and "Lee" give "Ann Lee"; null and "Lee" give "Lee"; "Ann" and null or "" give
		// "Ann". A space is added only when both parts are non-empty, and no part is trimmed.
		String res = firstName != null ? firstName : "";
		if (lastName != null && !lastName.isEmpty())
			res = res.isEmpty() ? lastName : res + " " + lastName;
		return res;
	}

	public String getFullnameFN() {
		return getName();
	}

	/**
	 * The profile picture is stored in the app files under the card UID, shared by a contact and
	 * a personal card of the same UID.
	 */
	public String getProfilePictureFileName() {
		return serverId;
	}

	public void removeProfilePicture(Context context) {
		// Resolves the UID inside the app's private files directory and deletes that file; the
		// boolean result is ignored, so a missing file is not an error.
		context.getFileStreamPath(getProfilePictureFileName()).delete();
	}

	public Integer getIdDB() {
		return idDB;
	}

	public void setIdDB(int idDB) {
		this.idDB = idDB;
	}

	/** The server's card id, kept as text like the contacts' card_id column. */
	public String getCardId() {
		return cardId;
	}

	public void setCardID(int cardId) {
		this.cardId = String.valueOf(cardId);
	}

	public String getUID() {
		return serverId;
	}

	public void setUID(String uid) {
		this.serverId = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getMobilePhone() {
		return phone1;
	}

	public void setMobilePhone(String phone) {
		this.phone1 = phone;
	}

	public String getSecondPhone() {
		return phone2;
	}

	public void setSecondPhone(String phone) {
		this.phone2 = phone;
	}

	/**
	 * The getter is named getEmail1 while its setter is setMail1; mail2 uses getMail2 and
	 * setMail2.
	 */
	public String getEmail1() {
		return mail1;
	}

	public void setMail1(String mail) {
		this.mail1 = mail;
	}

	public String getMail2() {
		return mail2;
	}

	public void setMail2(String mail) {
		this.mail2 = mail;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public boolean isFacebook() {
		return facebook;
	}

	public void setFacebook(boolean facebook) {
		this.facebook = facebook;
	}

	public boolean isLinkedin() {
		return linkedin;
	}

	public void setLinkedin(boolean linkedin) {
		this.linkedin = linkedin;
	}

	public String getFacebookUid() {
		return facebookUid;
	}

	public void setFacebookUid(String facebookUid) {
		this.facebookUid = facebookUid;
	}

	public String getLinkedinProfileUrl() {
		return linkedinProfileUrl;
	}

	public void setLinkedinProfileUrl(String linkedinProfileUrl) {
		this.linkedinProfileUrl = linkedinProfileUrl;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getSkype() {
		return skype;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getUrlFront() {
		return urlFront;
	}

	public void setUrlFront(String urlFront) {
		this.urlFront = urlFront;
	}

	public String getUrlBack() {
		return urlBack;
	}

	public void setUrlBack(String urlBack) {
		this.urlBack = urlBack;
	}

	public String getUrlProfil() {
		return urlProfil;
	}

	public void setUrlProfil(String urlProfil) {
		this.urlProfil = urlProfil;
	}

	public Medium getMedium() {
		return medium;
	}

	public void setMedium(Medium medium) {
		this.medium = medium;
	}

	public HashMap<String, String> getCustomValues() {
		return customValues;
	}

	public void setCustomValues(HashMap<String, String> customValues) {
		this.customValues = customValues;
	}

	public HashMap<String, String> getPrivateValues() {
		return privateValues;
	}

	public void setPrivateValues(HashMap<String, String> privateValues) {
		this.privateValues = privateValues;
	}
}
