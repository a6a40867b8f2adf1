package solveto.webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.db.Card;

/**
 * ResponseParser
 *
 */
public class ResponseParser {
	private static final String CODE = "code";
	private static final String CONTENT = "content";
	private static final String USER = "user";
	private static final String TOKEN = "authentication_token";	
	private static final String MESSAGES = "messages";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";

	private static final String IMG_FRONT = "front_thumb_url";
	private static final String IMG_BACK = "back_thumb_url";
	private static final String CARD = "card";
	
	private static final String VERSION = "version";

	
	/**
	 * Parse the response and extract the response code
	 * @param res
	 * @return
	 */
	public static int parseCode(String res) {
		// 0 is returned for a missing code, and -1 for invalid JSON.
		int code = 0;
		try {
			JSONObject json = new JSONObject(res);
			if(json != null && json.has(CODE)){
				code = json.getInt(CODE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
		}
		return code;
	}
	
	/**
	 * Parse a response and extract the current version
	 * @param resp
	 * @return
	 */
	public static String parseVersion(String resp){
		// An empty string means the response was missing or unparsable.
		String version = "";
		try {
			JSONObject json = new JSONObject(resp);
			if(json != null && json.has(VERSION)){
				version = json.getString(VERSION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}
	

	/**
	 * Parse a response from server
	 * 
	 * @param resp
	 *            JSON content of the response
	 * @return the request with all parameters set
	 */
	public static Request parseResponse(String resp) {
		Request request = new Request();
		try {
			JSONObject json = new JSONObject(resp);
			if(json != null){
				//Get the code
				request.setCode(json.getInt(CODE));
				//Treat the token in case of a successful connection
				if(request.getCode() == 0){
					JSONObject jsonContent = json.getJSONObject(CONTENT);
					if (jsonContent.has(USER)) {
						JSONObject jsonUser = jsonContent.getJSONObject(USER);
						if (jsonUser.has(TOKEN)) {
							request.setAuthToken(jsonUser.getString(TOKEN));
						}
					}
				//Treat the messages in case of unsuccessful connection
				}
				else{
					// Only the first message object is read, and from it only the first email or
					// password error. Other keys leave the message unset.
					JSONObject error = json.getJSONArray(MESSAGES).getJSONObject(0);
					if(error.has(EMAIL)) {
						JSONArray jarray = error.getJSONArray(EMAIL);
						request.setMessage("email "+ jarray.get(0).toString());
					} else if(error.has(PASSWORD)) {
						JSONArray jarray = error.getJSONArray(PASSWORD);
						request.setMessage("password "+ jarray.get(0).toString());
					}

				}	
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			request.setCode(-1);
		}

		return request;
	}

	/** Attribute the card resource URL.
	 * 
	 * @param resp
	 *            JSON content of the response
	 * @return the card with its resource urls set
	 */
	public static Card parseCardResource(String resp, Card card) {
		try {
			JSONObject json = new JSONObject(resp);
			// Only code 0 responses with a card object update the URLs. Otherwise the card is
			// returned unchanged.
			if(json.getInt("code") == 0 && json.has(CARD)){
				JSONObject jsonCard = json.getJSONObject(CARD);
				if(jsonCard.has(IMG_FRONT)){
					card.setUrlFront(jsonCard.getString(IMG_FRONT));
				}
				if(jsonCard.has((IMG_BACK))){
					card.setUrlBack(jsonCard.getString(IMG_BACK));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return card;
	}
}
