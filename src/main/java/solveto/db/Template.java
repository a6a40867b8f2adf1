/*
 * Holds a card template's local and server ids, its name and update time, the URLs of its two face
 * images, its CardDesign and a resource id per face. Unlike the Serializable model classes beside
 * it, it does not implement Serializable.
 */
package solveto.db;

/**
 * A card template from the server, with its design and the images of both faces.
 */
public class Template
{
	/**
	 * ID and serverID are separate ints, and both default to 0 until set.
	 */
	private int ID;
	private String name;
	private int serverID;
	private String updatedAt;
	private String frontUrl;
	private String backUrl;
	/**
	 * Null until setCardDesign is called. The template keeps the same design object it was given,
	 * so changes made to that object show here.
	 */
	private CardDesign cardDesign;
	/**
	 * Both resource ids are ints that default to 0 until set.
	 */
	private int frontResourceID;
	private int backResourceID;

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		this.ID = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getServerID() {
		return serverID;
	}

	public void setServerID(int serverID) {
		this.serverID = serverID;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getFrontUrl() {
		return frontUrl;
	}

	public void setFrontUrl(String frontUrl) {
		this.frontUrl = frontUrl;
	}

	public String getBackUrl() {
		return backUrl;
	}

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}

	public CardDesign getCardDesign() {
		return cardDesign;
	}

	public void setCardDesign(CardDesign cardDesign) {
		this.cardDesign = cardDesign;
	}

	public int getFrontResourceID() {
		return frontResourceID;
	}

	public void setFrontResourceID(int id) {
		this.frontResourceID = id;
	}

	public int getBackResourceID() {
		return backResourceID;
	}

	public void setBackResourceID(int id) {
		this.backResourceID = id;
	}
}
