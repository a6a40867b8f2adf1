package solveto.db;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The square QR code of one face, in card units. It is stored and sent as a string of JSON with
 * x, y and width.
 */
public class QRCode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int x;
	private int y;
	private int width = 250;

	public QRCode() {
	}

	/**
	 * Reads the string written from {@link #toJson()}; missing keys keep their defaults.
	 */
	public QRCode(String json)
	{
		try {
			JSONObject obj = new JSONObject(json);
			x = obj.optInt("x", x);
			y = obj.optInt("y", y);
			width = obj.optInt("width", width);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("x", x);
			json.put("y", y);
			json.put("width", width);
		} catch (JSONException e) {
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
}
