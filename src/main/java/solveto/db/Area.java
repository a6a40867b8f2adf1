package solveto.db;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import solveto.font.FontWeight;

/**
 * A text placed on one face of a card, in card units (1016 x 643). A new area is a free text on
 * the front, black, in Open Sans.
 */
public class Area implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** NONE is a position set by hand. */
	public enum Align { LEFT, CENTER, RIGHT, NONE }

	private String field = "free";
	private String data;
	private int x;
	private int y;
	private String color = "#000000";
	private int size = 40;
	private Font font;
	private FontWeight fontWeight = FontWeight.REGULAR;
	private Align align = Align.NONE;
	private boolean initial;
	private boolean front = true;

	public Area()
	{
		font = new Font();
		font.setName("Open Sans");
		font.setFileName("OpenSans-Regular.ttf");
		font.setItalicFontName("OpenSans-Italic.ttf");
		font.setBoldFontName("OpenSans-Bold.ttf");
	}

	/**
	 * The asset file of the font face for the current weight.
	 */
	public String getSubFont()
	{
		switch (fontWeight) {
			case BOLD:
				return font.getBoldFontName();
			case ITALIC:
				return font.getItalicFontName();
			default:
				return font.getFileName();
		}
	}

	/**
	 * The form read back by JSONParser.parseArea.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("font_weight", fontWeight.name().toLowerCase(Locale.US));
		json.put("field", field);
		json.put("color", color);
		json.put("size", size);
		json.put("x", x);
		json.put("y", y);
		json.put("data", data);
		json.put("front", front);
		json.put("initial", initial);
		if (align != null && align != Align.NONE)
			json.put("align", align.name().toLowerCase(Locale.US));
		if (font != null)
		{
			JSONObject jsonFont = new JSONObject();
			jsonFont.put("name", font.getName());
			jsonFont.put("regular", font.getFileName());
			jsonFont.put("italic", font.getItalicFontName());
			jsonFont.put("bold", font.getBoldFontName());
			json.put("font", jsonFont);
		}
		return json;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public FontWeight getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(FontWeight fontWeight) {
		this.fontWeight = fontWeight;
	}

	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	public boolean getInitial() {
		return initial;
	}

	public void setInitial(boolean initial) {
		this.initial = initial;
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}
}
