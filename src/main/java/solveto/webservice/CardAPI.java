/*
 * Wraps the card endpoints of the web service: fetching a card or its resources by UID, syncing
 * the user's cards with their designs, associating a card, creating, editing and deleting cards.
 * Each method builds a URL from a versioned base and hands the request to a new WebServiceManager,
 * returning the raw response text for the caller to parse. Every authenticated call reads the
 * email and token from the static UserSession fields when it runs, so the session must be filled
 * first. Create and edit share one multipart builder and differ only in the HTTP method.
 */
package solveto.webservice;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.PersonalCard;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;

/**
 * CardAPI
 *
 */
public class CardAPI {
	/* API */
	private static final String URL = "https://www.cardshare.example/webservice/v3/";
	/**
	 * Deletion uses this v1 base, sync and associate use the v4 authenticated base, and every
	 * other call uses the v3 base above.
	 */
	private static final String URL_V1 = "https://www.cardshare.example/webservice/v1/";
	private static final String GET_CARD = "cards/get_card";
	private static final String GET_RESOURCE = "cards/get_resources";
	
	private static final String URL_V4_AUTH = "https://www.cardshare.example/webservice/v4/authenticated/";
	private static final String SYNC_MY_CARDS = "cards/sync_my_cards";
	private static final String ASSOCIATE = "cards/associate";
	
	/**
	 * v3 authenticated base, shared by create and edit.
	 */
	private static final String URL_AUTH = URL + "authenticated/";
	private static final String EDIT_CARD = "cards/edit";
	private static final String CREATE_CARD = "cards/create";
	private static final String DELETE_CARD = "cards/delete";

	
	/* Parameters */
	private static final String USER_EMAIL = "user_email";
	private static final String AUTH_TOKEN = "auth_token";
	private static final String UID = "uid";
	private static final String UPDATED_CARDS = "updated_cards";

	
	/**
	 * Get parameters of card with URL = uid
	 * 
	 * @param cardUID
	 * @return
	 * @throws ServiceUnavailableException
	 * @throws InternalServerErrorException
	 * @throws IOException
	 * @throws GatewayTimeOutException
	 * @throws UnauthorizedException
	 */
	public static String getCard(String cardUID)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {

		WebServiceManager wsm = new WebServiceManager();
		String res = "";
		String url;
		// A null UID sends no request and returns the empty string; the UID is URL-encoded, so a
		// space becomes "+".
		if (cardUID != null) {
			url = URL + GET_CARD + "?uid=" + URLEncoder.encode(cardUID, "utf-8");
			res = wsm.sendGet(url);
		}
		
		return res;
	}

	/**
	   * Get card resources
	   * @param cardUID
	   * @return
	   * @throws ServiceUnavailableException
	   * @throws InternalServerErrorException
	   * @throws IOException
	   * @throws GatewayTimeOutException
	   * @throws UnauthorizedException
	   */
	  public static String getCardResource(String cardUID) throws ServiceUnavailableException, InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {
	    
	    WebServiceManager wsm = new WebServiceManager();
	    String res = "";
	    String url;
	    // As in getCard, a null UID returns the empty string without a request.
	    if(cardUID != null){
	      url = URL+ GET_RESOURCE + "?uid=" + URLEncoder.encode(cardUID,"utf-8");
	      
	      res = wsm.sendGet(url);
	    }
	    
	    return res;
	  }
	  
	/**
	   * Sends the given cards, with their designs, to the server
	   * @param cards
	   * @param context
	   * @return the server response
	   * @throws ServiceUnavailableException
	   * @throws InternalServerErrorException
	   * @throws IOException
	   * @throws GatewayTimeOutException
	   * @throws UnauthorizedException
	   */
	  public static String syncMyCards(ArrayList<PersonalCard> cards, Context context) throws ServiceUnavailableException, InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {

	    WebServiceManager wsm = new WebServiceManager();
	    

	    JSONArray jArray = new JSONArray();
	    
	    String url = URL_V4_AUTH + SYNC_MY_CARDS;

	    // A null or empty list still posts, with an empty JSON array serialized as "[]".
	    if (cards != null && !cards.isEmpty()) {
	    	for (int i=0; i< cards.size(); i++) {
	    		DAOCardDesign dao = DAOCardDesign.getInstance(context);
	    		CardDesign cardDesign;
	    		// Holding the DAO's monitor keeps open, read and close together against other code
	    		// that synchronizes on the same object; the lookup happens once per card.
	    		synchronized (dao) {
	                dao.open();
					cardDesign = dao.getCardDesignOfCard(cards.get(i));
	                dao.close();
	    		}
	      		// The design read above goes into the card's JSON. The temporary photo is removed
	      		// only after the card has been serialized.
	      		jArray.put(cards.get(i).toJson(cardDesign));
	      		cards.get(i).removeTmpPhoto(context);
	    	}
	    }

	    // Post parameters
	    List<NameValuePair> params = new ArrayList<NameValuePair>(3);
	    params.add(new BasicNameValuePair(USER_EMAIL, UserSession.email));
	    params.add(new BasicNameValuePair(AUTH_TOKEN, UserSession.oauthToken));
	    // The whole list travels as one string field holding the JSON array.
	    params.add(new BasicNameValuePair(UPDATED_CARDS, jArray.toString()));
	    
	    return wsm.sendPost(url, params);
	  }
	
	  /**
	   * Sends a PUT that links the card with this UID to the logged-in user, with the session
	   * email and token.
	   */
	  public static String associateCard(String cardUid) throws ServiceUnavailableException, InternalServerErrorException, IOException, GatewayTimeOutException, UnauthorizedException {
		    
		    WebServiceManager wsm = new WebServiceManager();
		    String url = URL_V4_AUTH + ASSOCIATE;
		    
		    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
		    params.add(new BasicNameValuePair(USER_EMAIL, UserSession.email));
		    params.add(new BasicNameValuePair(AUTH_TOKEN, UserSession.oauthToken));
		    params.add(new BasicNameValuePair(UID, cardUid));
		    
		    return wsm.sendPut(url, params);
		  }
	  
	/**
	 * Sends the multipart body as a PUT. The same builder serves createCard, which sends it as a
	 * POST instead.
	 */
	public static String editCard(PersonalCard card, CardDesign design, String Main_pic, String photo, String photo_back, String background_front, String background_back)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {
		WebServiceManager wsm = new WebServiceManager();
		return wsm.put(URL_AUTH + EDIT_CARD, buildMultipartCard(card, design, Main_pic, photo, photo_back, background_front, background_back).build());
	}

	/**
	 * Each image path that isn't null becomes a file part under its own field name, and a null
	 * path adds no part. The card's JSON, built with the given design, is always added, as are the
	 * session credentials. Paths must point to readable files when the entity is written.
	 */
	private static MultipartEntityBuilder buildMultipartCard(PersonalCard card, CardDesign design, String Main_pic, String photo, String photo_back, String background_front, String background_back) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		if(photo != null){
			builder.addPart("picture_front", new FileBody(new File(photo)));
		}
		
		if(photo_back != null){
			builder.addPart("picture_back", new FileBody(new File(photo_back)));
		}
		
		if(background_front != null){
			builder.addPart("background_front", new FileBody(new File(background_front)));
		}	
		
		if(background_back != null){
			builder.addPart("background_back", new FileBody(new File(background_back)));
		}
		
		if(Main_pic != null){
			builder.addPart("profile_picture", new FileBody(new File(Main_pic)));
		}
		// Local media files are uploaded, remote urls are not
		if(card.getMedium() != null && card.getMedium().getUrl() != null && !card.getMedium().getUrl().isEmpty() && !URLUtil.isValidUrl(card.getMedium().getUrl())){
			builder.addPart("media", new FileBody(new File(card.getMedium().getUrl())));
		}
		
		// Text parts carry an explicit UTF-8 content type, so non-ASCII names in the card JSON
		// keep their characters.
		builder.setCharset(Charset.forName("UTF-8"));
		builder.addPart(USER_EMAIL, new StringBody(UserSession.email, ContentType.create("text/plain", "UTF-8")));
		builder.addPart(AUTH_TOKEN, new StringBody(UserSession.oauthToken, ContentType.create("text/plain", "UTF-8")));
		builder.addPart("card", new StringBody(card.toJson(design).toString(), ContentType.create("text/plain", "UTF-8")));

		return builder;
	}

	
	public static String createCard(PersonalCard card, CardDesign design, String Main_pic, String photo, String photo_back, String background_front, String background_back)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {

		WebServiceManager wsm = new WebServiceManager();
		return wsm.post(URL_AUTH + CREATE_CARD, buildMultipartCard(card, design, Main_pic, photo, photo_back, background_front, background_back).build());
	}

	
	/**
	 * Sends a DELETE to the v1 authenticated endpoint, with the card's UID and the session
	 * credentials. The card must not be null.
	 */
	public static String deleteCard(PersonalCard card)
			throws ServiceUnavailableException, InternalServerErrorException,
			IOException, GatewayTimeOutException, UnauthorizedException {
		
	  WebServiceManager wsm = new WebServiceManager();
	  String url = URL_V1 + "authenticated/" + DELETE_CARD;
	  
	  List<NameValuePair> params = new ArrayList<NameValuePair>(3);
	  params.add(new BasicNameValuePair(USER_EMAIL, UserSession.email));
	  params.add(new BasicNameValuePair(AUTH_TOKEN, UserSession.oauthToken));
    params.add(new BasicNameValuePair(UID, card.getUID()));
    
    return wsm.sendDelete(url, params);
		
	}
}
