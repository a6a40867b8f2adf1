/*
 * Turns the server's JSON responses into card, template and design objects, and each public method
 * takes either raw response text or an already parsed object. Response-level methods unwrap the
 * outer "card", "cards" or "templates" envelope, then hand the inner object to parseCard,
 * parsePersonalCard or parseTemplate. Those in turn call parseCardDesign, which parses areas and
 * pictures through parseAreas/parseArea and parsePicture. Every method catches JSONException
 * itself, prints it and returns whatever it has filled in so far, so callers get a partly filled
 * object or list instead of an exception. Which fields survive therefore depends on the order of
 * the reads.
 */
package solveto.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.font.FontWeight;

public class JSONParser 
{
	/**
	 * Keys of the server JSON; several constant names differ from the key they hold, e.g.
	 * POSTAL_CODE reads "zipcode", PHONE1 "mobile_phone" and TITLE "job_title".
	 */
	private static final String CARDS = "cards";
	private static final String CARD = "card";
	private static final String ID = "id";
	/** Person */
	private static final String ADDRESS = "address";
	private static final String POSTAL_CODE = "zipcode";
	private static final String CITY = "city";
	private static final String COUNTRY = "country";
	private static final String EMAIL = "email";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String MEDIA = "media";
	private static final String MEDIUM = "medium";
	private static final String URL = "url";
	private static final String FACEBOOK_UID = "facebook_uid";

	/** Perso */
	private static final String COMPANY = "company_name";
	private static final String TITLE = "job_title";
	private static final String PHONE1 = "mobile_phone";
	private static final String PHONE2 = "second_phone";
	private static final String SKYPE = "skype";
	private static final String TWITTER = "twitter";
	private static final String LINKEDIN_URL = "linkedin_profile";
	private static final String IS_FACEBOOK = "add_facebook";
	private static final String IS_LINKEDIN = "add_linkedin";
	private static final String EMAIL2 = "email2";
	private static final String WEBSITE = "website";
	private static final String UID = "uid";
	private static final String UPDATED_AT = "updated_at";
	private static final String CUSTOM_VALUES = "custom_field_values";
	private static final String PRIVATE_VALUES = "private_field_values";

	private static final String PHYSICAL_EXISTENCE = "physical_existence";

	/** CardDesign */
	private static final String BACKGROUND_COLOR_FRONT = "background_color_front";
	private static final String BACKGROUND_COLOR_BACK = "background_color_back";
	private static final String QRCODE_FRONT = "qrcode_front";
	private static final String QRCODE_BACK = "qrcode_back";
	private static final String BACKGROUND_FRONT_URL = "background_front_url";
	private static final String BACKGROUND_BACK_URL = "background_back_url";
	private static final String PICTURES = "pictures";
	private static final String AREAS = "areas";
	private static final String CARD_DESIGN = "card_design";
	private static final String TEMPLATE_ID = "template_id";

	/** Template */
	private static final String NAME = "name";
	private static final String TEMPLATES = "templates";
	private static final String TEMPLATE = "template";

	/** Area */
	private static final String FIELD = "field";
	private static final String COLOR = "color";
	private static final String SIZE = "size";
	private static final String X = "x";
	private static final String Y = "y";
	private static final String DATA = "data";
	private static final String FRONT = "front";
	private static final String INITIAL = "initial";
	private static final String ALIGN = "align";
	private static final String LEFT = "left";
	private static final String CENTER = "center";
	private static final String RIGHT = "right";

	/** Font */
	private static final String FONT = "font";

	private static final String FONT_WEIGHT = "font_weight";
	/**
	 * BOLD and ITALIC serve twice in parseArea: as values of "font_weight" and as keys of the
	 * font's file names.
	 */
	private static final String BOLD = "bold";
	private static final String ITALIC = "italic";

	/**
	 * Key of the font's regular file name inside the "font" object.
	 */
	private static final String REGULAR = "regular";

	private static final String PROFILE_PIC = "profile_picture_url";

	/** Picture */
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";

	/**
	 * contact card from server
	 */
	public static ContactCard parseContactCard(String resp)
	{
		// Returned as is if the text is not JSON or has no "card" object, so callers get an empty
		// card rather than null.
		ContactCard contactCard = new ContactCard();
		try 
		{
			JSONObject json = new JSONObject(resp);
			json = json.getJSONObject(CARD);
			// parseCard fills and returns the same instance it is given, so the cast back to
			// ContactCard holds.
			contactCard = (ContactCard) parseCard(json, contactCard);
			String meetingDate = "meeting_date";
			if (!json.isNull(meetingDate)){
				String dt = json.getString(meetingDate);
				// Keeps only the text before the first "T", so a value shaped like
				// "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD"; an empty string is stored unchanged.
				if (dt != null && !dt.equals(""))dt = (dt.split("T"))[0];
				contactCard.setDate(dt);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return contactCard;
	}

	private static PersonalCard parsePersonalCard(JSONObject jsonCard)
	{
		// The design and physical-existence reads have their own try block, so a failure there
		// still lets parseCard fill the contact fields below.
		PersonalCard res = new PersonalCard();
		try
		{
			if (jsonCard.has(CARD_DESIGN) && !jsonCard.isNull(CARD_DESIGN))
				res.setCardDesign(JSONParser.parseCardDesign(jsonCard.getJSONObject(CARD_DESIGN)));
			if (jsonCard.has(PHYSICAL_EXISTENCE) && !jsonCard.isNull(PHYSICAL_EXISTENCE))
				res.setPhysicalExistence(jsonCard.getBoolean(PHYSICAL_EXISTENCE));
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// Runs after the design block in every case; the cast is sound because parseCard returns
		// the card it was passed.
		res = (PersonalCard) parseCard(jsonCard, res);

		return res;
	}

	public static Picture parsePicture(String s)
	{
		// Takes JSON text rather than an object because parseCardDesign receives each picture as a
		// string; absent or null keys leave the Picture's defaults.
		Picture res = new Picture();

		try 
		{
			JSONObject json = new JSONObject(s);

			if (json.has(HEIGHT) && !json.isNull(HEIGHT)) res.setHeight(json.getInt(HEIGHT));
			if (json.has(X) && !json.isNull(X)) res.setX(json.getInt(X));
			if (json.has(Y) && !json.isNull(Y)) res.setY(json.getInt(Y));
			if (json.has(WIDTH) && !json.isNull(WIDTH)) res.setWidth(json.getInt(WIDTH));
			if (json.has(URL) && !json.isNull(URL)) res.setUrl(json.getString(URL));
			if (json.has(FRONT) && !json.isNull(FRONT)) res.setFront(json.getBoolean(FRONT));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return res;
	}

	public static Area parseArea(JSONObject jsonObj)
	{
		Area area = new Area();
		Font font = new Font();
		JSONObject jsonFont;

		// Unlike the other parsers, "font_weight", "field", "color", "size", "x", "y" and "font"
		// are read without a has() check, so a missing one throws and skips every step after it,
		// leaving the Area partly filled.
		try
		{
			String wei = jsonObj.getString(FONT_WEIGHT);
			if (wei != null)
			{
				// A weight other than "bold" or "italic" (including "regular") leaves the Area's
				// weight unset.
				if (wei.equals(BOLD)) area.setFontWeight(FontWeight.BOLD);
				else if (wei.equals(ITALIC)) area.setFontWeight(FontWeight.ITALIC);
			}
			area.setField(jsonObj.getString(FIELD));
			area.setColor(jsonObj.getString(COLOR));
			area.setSize(jsonObj.getInt(SIZE));
			area.setX(jsonObj.getInt(X));
			area.setY(jsonObj.getInt(Y));
			// These three keys are optional, but a present JSON null would still throw on the
			// typed read.
			if (jsonObj.has(DATA)) area.setData(jsonObj.getString(DATA));
			if (jsonObj.has(FRONT)) area.setFront(jsonObj.getBoolean(FRONT));
			if (jsonObj.has(INITIAL)) area.setInitial(jsonObj.getBoolean(INITIAL));
			if (jsonObj.has(ALIGN))
			{
				String align = jsonObj.getString(ALIGN);
				if (align != null)
				{
					// An unknown alignment value leaves the Area's alignment unset.
					if (align.equals(LEFT)) area.setAlign(Area.Align.LEFT);
					else if (align.equals(CENTER)) area.setAlign(Area.Align.CENTER);
					else if (align.equals(RIGHT)) area.setAlign(Area.Align.RIGHT);
				}
			}
			jsonFont = jsonObj.getJSONObject(FONT);
			if (jsonFont != null)
			{
				if (jsonFont.has(NAME)) font.setName(jsonFont.getString(NAME));
				if (jsonFont.has(REGULAR)) font.setFileName(jsonFont.getString(REGULAR));
				if (jsonFont.has(ITALIC)) font.setItalicFontName(jsonFont.getString(ITALIC));
				if (jsonFont.has(BOLD)) font.setBoldFontName(jsonFont.getString(BOLD));
				// The font is attached only after its own keys are read; a missing "font" throws
				// before this, so the Area keeps no font.
				area.setFont(font);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return area;
	}
	
	public static ArrayList<Area> parseAreas(String areas)
	{
		ArrayList<Area> res = new ArrayList<Area>();
		
		JSONArray jArray;
		try 
		{
			jArray = new JSONArray(areas);
			// Each Area is parsed on its own; parseArea swallows its own errors, so a bad entry
			// still adds a partly filled Area, while a non-object entry throws here and ends the
			// list with the entries already added.
			for (int i = 0; i < jArray.length(); i++)
			{
				res.add(parseArea(jArray.getJSONObject(i)));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return res;
	}

	public static CardDesign parseCardDesign(JSONObject json)
	{
		CardDesign cardDesign = new CardDesign();
		try 
		{
			// "areas" holds the area list as JSON text inside a string, so an empty string is
			// skipped before parseAreas parses it again.
			if (json.has(AREAS) && 
					!json.isNull(AREAS) &&
					!json.get(AREAS).toString().equals("")
				)
				cardDesign.setAreas(JSONParser.parseAreas(json.getString(AREAS)));
			if (json.has(BACKGROUND_COLOR_FRONT) && !json.isNull(BACKGROUND_COLOR_FRONT)) cardDesign.setBackgroundColorFront(json.getString(BACKGROUND_COLOR_FRONT));
			if (json.has(BACKGROUND_COLOR_BACK) && !json.isNull(BACKGROUND_COLOR_BACK)) cardDesign.setBackgroundColorBack(json.getString(BACKGROUND_COLOR_BACK));
			// An empty QR code string is treated like an absent one, so no QRCode is created for
			// it.
			if (json.has(QRCODE_FRONT) 
					&& !json.isNull(QRCODE_FRONT)
					&& !json.getString(QRCODE_FRONT).isEmpty()
					)
				cardDesign.setQRCodeFront(new QRCode(json.getString(QRCODE_FRONT)));
			if (json.has(QRCODE_BACK)
					&& !json.isNull(QRCODE_BACK)
					&& !json.getString(QRCODE_BACK).isEmpty()
					)
				cardDesign.setQRCodeBack(new QRCode(json.getString(QRCODE_BACK)));
			if (json.has(TEMPLATE_ID) && !json.isNull(TEMPLATE_ID)) cardDesign.setTemplateID(json.getInt(TEMPLATE_ID));
			if (json.has(BACKGROUND_FRONT_URL) && !json.isNull(BACKGROUND_FRONT_URL)) cardDesign.setBackgroundFrontUrl(json.getString(BACKGROUND_FRONT_URL));
			if (json.has(BACKGROUND_BACK_URL) && !json.isNull(BACKGROUND_BACK_URL)) cardDesign.setBackgroundBackUrl(json.getString(BACKGROUND_BACK_URL));
			// "pictures" is also JSON text inside a string; each element is itself JSON text,
			// which parsePicture parses.
			if (json.has(PICTURES) && !json.isNull(PICTURES)
					&& !json.getString(PICTURES).isEmpty())
			{
				JSONArray jsonPictures = new JSONArray(json.getString(PICTURES));
				if (jsonPictures != null)
				{
					for (int i = 0; i < jsonPictures.length(); i++)
					{
						Picture pic = parsePicture(jsonPictures.getString(i));
						// Only one picture per side is kept: with several front pictures the last
						// one wins, and any picture whose isFront() is false goes to the back
						// slot.
						if (pic.isFront())
							cardDesign.setPicFront(pic);
						else
							cardDesign.setPicBack(pic);
					}

				}			
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return cardDesign;
	}

	/**
	 * Sets only the keys that are present and not JSON null, so fields absent from the response
	 * keep the values the card already had; this lets callers pass in a subclass already partly
	 * filled.
	 */
	public static Card parseCard(JSONObject json, Card card)
	{

		try {
			if (json.has(ID) && !json.isNull(ID)) card.setCardID(json.getInt(ID));
			if (json.has(ADDRESS) && !json.isNull(ADDRESS)) card.setAddress(json.getString(ADDRESS));
			if (json.has(POSTAL_CODE) && !json.isNull(POSTAL_CODE)) card.setPostalCode(json.getString(POSTAL_CODE));
			if (json.has(CITY) && !json.isNull(CITY)) card.setCity(json.getString(CITY));
			if (json.has(COUNTRY) && !json.isNull(COUNTRY)) card.setCountry(json.getString(COUNTRY));
			if (json.has(COMPANY) && !json.isNull(COMPANY)) card.setCompany(json.getString(COMPANY));
			if (json.has(EMAIL) && !json.isNull(EMAIL)) card.setMail1(json.getString(EMAIL));
			if (json.has(FIRST_NAME) && !json.isNull(FIRST_NAME)) card.setFirstName(json.getString(FIRST_NAME));
			if (json.has(LAST_NAME) && !json.isNull(LAST_NAME)) card.setLastName(json.getString(LAST_NAME));
			if (json.has(PHONE1) && !json.isNull(PHONE1)) card.setMobilePhone(json.getString(PHONE1));
			if (json.has(PHONE2) && !json.isNull(PHONE2)) card.setSecondPhone(json.getString(PHONE2));
			if (json.has(TITLE) && !json.isNull(TITLE)) card.setTitle(json.getString(TITLE));
			if (json.has(IS_FACEBOOK) && !json.isNull(IS_FACEBOOK)) card.setFacebook(json.getBoolean(IS_FACEBOOK));
			if (json.has(IS_LINKEDIN) && !json.isNull(IS_LINKEDIN)) card.setLinkedin(json.getBoolean(IS_LINKEDIN));
			if (json.has(EMAIL2) && !json.isNull(EMAIL2)) card.setMail2(json.getString(EMAIL2));
			if (json.has(TWITTER) && !json.isNull(TWITTER)) card.setTwitter(json.getString(TWITTER));
			if (json.has(SKYPE) && !json.isNull(SKYPE)) card.setSkype(json.getString(SKYPE));
			if (json.has(WEBSITE) && !json.isNull(WEBSITE)) card.setWebsite(json.getString(WEBSITE));
			if (json.has(UID) && !json.isNull(UID)) card.setUID(json.getString(UID));
			if (json.has(UPDATED_AT) && !json.isNull(UPDATED_AT)) card.setUpdatedAt(json.getString(UPDATED_AT));
			// Copies each custom field into a new map as key to string; a value that cannot be
			// read as a string throws and stops the rest of parseCard.
			if (json.has(CUSTOM_VALUES) && !json.isNull(CUSTOM_VALUES))
			{
				JSONObject jsonCustomValues = json.getJSONObject(CUSTOM_VALUES);
				Iterator<?> keys = jsonCustomValues.keys();
				HashMap<String, String> outMap = new HashMap<String, String>();
				while( keys.hasNext() )
				{
					String key = (String)keys.next();
					outMap.put(key, jsonCustomValues.getString(key));
				}
				card.setCustomValues(outMap);
			}
			// Same copy as for custom fields, kept in a separate map for private fields.
			if (json.has(PRIVATE_VALUES) && !json.isNull(PRIVATE_VALUES))
			{
				JSONObject jsonPrivateValues = json.getJSONObject(PRIVATE_VALUES);
				Iterator<?> keys = jsonPrivateValues.keys();
				HashMap<String, String> outMap = new HashMap<String, String>();
				while( keys.hasNext() )
				{
					String key = (String)keys.next();
					outMap.put(key, jsonPrivateValues.getString(key));
				}
				card.setPrivateValues(outMap);
			}
			if (json.has(LINKEDIN_URL) && !json.isNull(LINKEDIN_URL)) card.setLinkedinProfileUrl(json.getString(LINKEDIN_URL));
			if (json.has(FACEBOOK_UID) && !json.isNull(FACEBOOK_UID)) card.setFacebookUid(json.getString(FACEBOOK_UID));
			if (json.has(PROFILE_PIC) && !json.isNull(PROFILE_PIC)) card.setUrlProfil(json.getString(PROFILE_PIC));

			// Only the first media entry is read, and its "medium" object must exist with a "url"
			// or the read throws.
			if (json.has(MEDIA) && !json.isNull(MEDIA))
			{
				JSONArray jsonMedia = json.getJSONArray(MEDIA);
				if(jsonMedia.length()>0)
				{
					JSONObject medium = jsonMedia.getJSONObject(0).getJSONObject(MEDIUM);
					Medium med = new Medium();
					med.setUrl(medium.getString(URL));
					// An empty URL leaves the card's medium unset rather than storing a blank one.
					if (med.getUrl() != null && !med.getUrl().isEmpty())
						card.setMedium(med);
				}
			}

		}		
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return card;
	}

	public static Template parseTemplate(JSONObject json)
	{
		Template template = new Template();
		try
		{
			// Each key is optional; a present design is parsed with the same parseCardDesign used
			// for personal cards.
			if (json.has(NAME) && !json.isNull(NAME)) template.setName(json.getString(NAME));
			if (json.has(ID) && !json.isNull(ID)) template.setServerID(json.getInt(ID));
			if (json.has(UPDATED_AT) && !json.isNull(UPDATED_AT)) template.setUpdatedAt(json.getString(UPDATED_AT));
			if (json.has("url_image_front") && !json.isNull("url_image_front")) template.setFrontUrl(json.getString("url_image_front"));
			if (json.has("url_image_back") && !json.isNull("url_image_back")) template.setBackUrl(json.getString("url_image_back"));
			if (json.has(CARD_DESIGN) && !json.isNull(CARD_DESIGN))
				template.setCardDesign(JSONParser.parseCardDesign(json.getJSONObject(CARD_DESIGN)));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return template;
	}

	public static PersonalCard parsePersCard(String resp)
	{
		// Returned empty if the text is not JSON or has no "card" wrapper.
		PersonalCard c = new PersonalCard();
		try 
		{
			JSONObject json = new JSONObject(resp);
			json = json.getJSONObject(CARD);
			c = parsePersonalCard(json);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return c;
	}

	public static ArrayList<Template> parseTemplates(String response)
	{
		ArrayList<Template> res = new ArrayList<Template>();
		try
		{
			JSONArray jsonArray;
			Template t;
			// Text that is not a JSON object throws here and yields an empty list.
			JSONObject json = new JSONObject(response);

			if (json != null)
			{
				// A response without "templates" gives an empty list instead of an error.
				if (json.has(TEMPLATES))
				{
					jsonArray = json.getJSONArray(TEMPLATES);
					for (int i = 0; i < jsonArray.length(); i++)
					{
						// Each array element wraps its template under "template"; an element
						// without it throws and ends the loop, keeping the templates added before
						// it.
						t = parseTemplate(jsonArray.getJSONObject(i).getJSONObject(TEMPLATE));
						res.add(t);
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return res;
	}

	public static ArrayList<PersonalCard> parsePersonalCards(String response)
	{
		ArrayList<PersonalCard> res = new ArrayList<PersonalCard>();
		try
		{
			JSONArray jsonArrayCards;
			JSONObject json = new JSONObject(response);

			if (json != null)
			{
				// Unlike parseTemplates, "cards" is required: without it the read throws and the
				// list stays empty.
				jsonArrayCards = json.getJSONArray(CARDS);
				for (int i = 0; i < jsonArrayCards.length(); i++)
				{
					// Each element wraps its card under "card"; a missing wrapper stops the loop
					// with the cards parsed so far.
					res.add(parsePersonalCard(jsonArrayCards.getJSONObject(i).getJSONObject(CARD)));
				}

			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return res;
	}

}
