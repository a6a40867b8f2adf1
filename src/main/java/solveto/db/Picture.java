/*
 * Holds the position, size, face and server URL of one picture on a card. It turns them into the
 * JSON object that CardDesign.toJson puts in its pictures array.
 */
package solveto.db;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture placed on one face of a card, in card units. The url is set by the server.
 */
public class Picture implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int x;
	private int y;
	private int width;
	private int height;
	private String url;
	private boolean front;

	/**
	 * The form read back by JSONParser.parsePicture.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("height", height);
			json.put("x", x);
			json.put("y", y);
			json.put("width", width);
			// A null url is left out, since org.json removes a key put with a null value; the
			// numbers and the face flag are always written.
			json.put("url", url);
			json.put("front", front);
		} catch (JSONException e) {
			// Only logged; the object is returned as built so far.
			e.printStackTrace();
		}
		return json;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}
}
