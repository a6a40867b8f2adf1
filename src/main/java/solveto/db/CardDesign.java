/*
 * Holds the layout of both faces of a card: one list of text areas, each marked front or back,
 * plus a picture, a QR code, a colour and background images for each face. toJson builds the
 * upload object. getAreasFront and getAreasBack split the shared area list by each area's face
 * flag. The area list is created lazily by addArea, so a design with no areas keeps it null.
 */
package solveto.db;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The design of both faces of a card or template: text areas, a picture and a QR code per face,
 * and a background colour or image per face. The background images are local file names and are
 * neither stored nor sent.
 */
public class CardDesign implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<Area> areas;
	private Picture picFront;
	private Picture picBack;
	private QRCode qrCodeFront;
	private QRCode qrCodeBack;
	private String backgroundColorFront;
	private String backgroundColorBack;
	private String backgroundFrontImage;
	private String backgroundBackImage;
	private String backgroundFrontUrl;
	private String backgroundBackUrl;
	private Integer templateID;

	/**
	 * The upload form, with the keys JSONParser.parseCardDesign reads.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			if (areas != null)
				json.put("areas", areasToJsonArray());
			// org.json drops a key whose value is null, so an unset colour, template id or URL is
			// absent from the result rather than written as null.
			json.put("background_color_front", backgroundColorFront);
			json.put("background_color_back", backgroundColorBack);
			// Each QR code is written as the text of its own JSON object, not as a nested object,
			// so whatever reads it must parse that string again.
			if (qrCodeFront != null)
				json.put("qrcode_front", qrCodeFront.toJson().toString());
			if (qrCodeBack != null)
				json.put("qrcode_back", qrCodeBack.toJson().toString());
			json.put("template_id", templateID);
			json.put("background_front_url", backgroundFrontUrl);
			json.put("background_back_url", backgroundBackUrl);
			// The pictures array is always present, possibly empty, with the front picture before
			// the back one when both are set.
			JSONArray pictures = new JSONArray();
			if (picFront != null)
				pictures.put(picFront.toJSON());
			if (picBack != null)
				pictures.put(picBack.toJSON());
			json.put("pictures", pictures);
		} catch (JSONException e) {
			// A failure is only logged, and the object built so far is still returned.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The areas as a string of a JSON array, or null when there are none.
	 */
	public String areasToJSON()
	{
		// No list gives null, while an empty list gives "[]".
		if (areas == null)
			return null;
		try {
			return areasToJsonArray().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Assumes areas is non-null; both callers check that first.
	 */
	private JSONArray areasToJsonArray() throws JSONException
	{
		JSONArray jArray = new JSONArray();
		for (Area area : areas)
			jArray.put(area.toJson());
		return jArray;
	}

	public void addArea(Area area)
	{
		if (areas == null)
			areas = new ArrayList<Area>();
		areas.add(area);
	}

	public ArrayList<Area> getAreasFront() {
		return getAreas(true);
	}

	public ArrayList<Area> getAreasBack() {
		return getAreas(false);
	}

	private ArrayList<Area> getAreas(boolean front)
	{
		// A new list is built on each call and is empty when there are no areas. Changing it
		// leaves the design's own list alone, though the Area objects are shared.
		ArrayList<Area> res = new ArrayList<Area>();
		if (areas != null)
			for (Area area : areas)
				if (area.isFront() == front)
					res.add(area);
		return res;
	}

	/**
	 * The first area showing this field, or null.
	 */
	public Area getAreaByField(String field)
	{
		// field must not be null, since equals is called on it. Areas whose field is null are
		// skipped, and the earliest added area wins when several match.
		if (areas != null)
			for (Area area : areas)
				if (field.equals(area.getField()))
					return area;
		return null;
	}

	public ArrayList<Area> getAreas() {
		// Returns the stored list itself, which may be null.
		return areas;
	}

	public void setAreas(ArrayList<Area> areas) {
		this.areas = areas;
	}

	public Picture getPicFront() {
		return picFront;
	}

	public void setPicFront(Picture picFront) {
		this.picFront = picFront;
	}

	public Picture getPicBack() {
		return picBack;
	}

	public void setPicBack(Picture picBack) {
		this.picBack = picBack;
	}

	public QRCode getQRCodeFront() {
		return qrCodeFront;
	}

	public void setQRCodeFront(QRCode qrCode) {
		this.qrCodeFront = qrCode;
	}

	public QRCode getQRCodeBack() {
		return qrCodeBack;
	}

	public void setQRCodeBack(QRCode qrCode) {
		this.qrCodeBack = qrCode;
	}

	public String getBackgroundColorFront() {
		return backgroundColorFront;
	}

	public void setBackgroundColorFront(String color) {
		this.backgroundColorFront = color;
	}

	public String getBackgroundColorBack() {
		return backgroundColorBack;
	}

	public void setBackgroundColorBack(String color) {
		this.backgroundColorBack = color;
	}

	public String getBackgroundFrontImage() {
		return backgroundFrontImage;
	}

	public void setBackgroundFrontImage(String fileName) {
		this.backgroundFrontImage = fileName;
	}

	public String getBackgroundBackImage() {
		return backgroundBackImage;
	}

	public void setBackgroundBackImage(String fileName) {
		this.backgroundBackImage = fileName;
	}

	public String getBackgroundFrontUrl() {
		return backgroundFrontUrl;
	}

	public void setBackgroundFrontUrl(String url) {
		this.backgroundFrontUrl = url;
	}

	public String getBackgroundBackUrl() {
		return backgroundBackUrl;
	}

	public void setBackgroundBackUrl(String url) {
		this.backgroundBackUrl = url;
	}

	public Integer getTemplateID() {
		return templateID;
	}

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}
}
