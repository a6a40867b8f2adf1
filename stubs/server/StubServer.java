/*
 * Stand-in for the app's web service (www.service-host.example and www.cardshare.example), which
 * can't be reached here. It answers the /webservice/... paths that solveto.webservice calls, in
 * memory, on the JDK's HTTP server: accounts, templates, cards, pops and the POP book sync. Its
 * data (templates, app versions, physical card uids, a first user and card) and placeholder
 * images are read from the folder given by -Dstub.server.data (default stubs/server).
 * Start (see README): java -cp target/classes:<the android-all jar, for org.json> server.StubServer [port]
 * (default port 8080)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/** Card keys that the upload (PersonalCard.toJson) and the reply (JSONParser.parseCard) share. */
	private static final String[] FIELDS = { "first_name", "last_name", "job_title", "company_name", "mobile_phone",
			"second_phone", "email", "email2", "website", "address", "facebook_uid", "twitter", "skype" };

	private final HttpServer http;
	private final File dir;
	private final JSONObject data;
	private final Random random = new Random();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> cards = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> owners = new HashMap<String, String>();
	/** Pops by owner ("u:" + email, or "d:" + device token): card uid -> meeting date. */
	private final Map<String, Map<String, String>> pops = new HashMap<String, Map<String, String>>();
	/** The cards that users deleted from their POP book, as "u:" + email + " " + card uid; a new pop clears it. */
	private final Set<String> removed = new HashSet<String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextId = 1;

	/** An uploaded file part. */
	private static class Part {
		String filename;
		byte[] data;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub server at " + s.baseUrl());
	}

	/** Starts a server with fresh data; port 0 takes a free port. */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	private StubServer(int port) throws Exception {
		dir = new File(System.getProperty("stub.server.data", "stubs/server"));
		data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), UTF8));
		JSONArray a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			users.put(a.getJSONObject(i).getString("email"), a.getJSONObject(i));
		a = data.getJSONArray("cards");
		for (int i = 0; i < a.length(); i++) {
			JSONObject card = a.getJSONObject(i).getJSONObject("card");
			newCard(a.getJSONObject(i).getString("owner"), card.getString("uid"), card);
		}
		// Binds to the loopback address only, so unlike the web service it stands in for, which
		// clients reach over the network, this server accepts connections only from programs on
		// the same machine.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host : baseUrl();
			Map<String, String> p = new HashMap<String, String>();
			Map<String, Part> up = new HashMap<String, Part>();
			readParams(ex, p, up);
			Object res = null;
			if (path.startsWith("/files/")) {
				String name = path.substring(7);
				out = files.get(name);
				if (out == null && name.matches("\\w[\\w.-]*\\.png") && new File(dir, name).isFile())
					out = Files.readAllBytes(new File(dir, name).toPath());
				type = URLConnection.guessContentTypeFromName(name);
				if (type == null)
					type = "application/octet-stream";
				if (out == null) {
					status = 404;
					out = new byte[0];
				}
			} else {
				res = route(ex.getRequestMethod() + " " + path, p, up, base);
				if (res == null)
					status = 404;
				out = String.valueOf(res != null ? res : "{}").getBytes(UTF8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = "{}".getBytes(UTF8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private Object route(String route, Map<String, String> p, Map<String, Part> up, String base) throws Exception {
		String uid = p.get("uid");
		JSONObject u = user(p.get("user_email"));
		JSONObject auth = u != null && u.getString("authentication_token").equals(p.get("auth_token")) ? u : null;
		String email = auth != null ? auth.getString("email") : null;
		if (route.equals("POST /webservice/v1/users/sign_up"))
			return signUp(p);
		if (route.equals("POST /webservice/v1/users/sign_in")) {
			u = user(p.get("email"));
			return u != null && u.getString("password").equals(p.get("password")) ? signedIn(u)
					: refuse("email", "or password is invalid");
		}
		if (route.equals("GET /webservice/v1/users/sign_in_fb"))
			return signInWith(p, "facebook_uid");
		if (route.equals("GET /webservice/v1/users/sign_in_linkedin"))
			return signInWith(p, "linkedin_uid");
		if (route.equals("GET /webservice/v1/users/reset_password"))
			return code(user(p.get("email")) != null ? 0 : 4);
		if (route.equals("GET /webservice/v1/templates/sync"))
			return syncTemplates(p.get("templates"), base);
		if (route.equals("GET /webservice/v1/appversion/version")) {
			String v = data.getJSONObject("versions").optString(String.valueOf(p.get("name")), null);
			return v != null ? new JSONObject().put("version", v) : code(4);
		}
		if (route.equals("POST /webservice/v3/authenticated/cards/create")
				|| route.equals("PUT /webservice/v3/authenticated/cards/edit")) {
			if (auth == null)
				return code(5);
			JSONObject in = new JSONObject(p.containsKey("card") ? p.get("card") : "{}");
			if (!validEmails(in))
				return code(7);
			JSONObject card = route.startsWith("POST") ? newCard(email, newUid(), new JSONObject()) : owned(in.optString("uid"), email);
			if (card == null)
				return code(4);
			return code(0).put("card", update(card, in, up, base));
		}
		if (route.equals("GET /webservice/v3/cards/get_card"))
			return cards.containsKey(uid) ? code(0).put("card", cards.get(uid)) : code(4);
		if (route.equals("GET /webservice/v3/cards/get_resources")) {
			// No card renderer here: each face is one plain stand-in image.
			return cards.containsKey(uid) ? code(0).put("card", new JSONObject().put("front_thumb_url", base + "/files/card_front.png")
					.put("back_thumb_url", base + "/files/card_back.png")) : code(4);
		}
		if (route.equals("PUT /webservice/v4/authenticated/cards/associate"))
			return associate(uid, p, email);
		if (route.equals("POST /webservice/v4/authenticated/cards/sync_my_cards"))
			return syncMyCards(p.get("updated_cards"), email, base);
		if (route.equals("DELETE /webservice/v1/authenticated/cards/delete")) {
			if (auth == null)
				return code(5);
			if (owned(uid, email) == null)
				return code(4);
			cards.remove(uid);
			owners.remove(uid);
			return code(0);
		}
		if (route.equals("POST /webservice/v3/popbook/add_card"))
			return pop(uid, isBlank(p.get("user_token")) ? null : "d:" + p.get("user_token"), 1);
		if (route.equals("POST /webservice/v4/authenticated/popbook/add_card"))
			return pop(uid, email != null ? "u:" + email : null, 5);
		// An expired session on the synchronize route is the body "401" (DeleteContactThread).
		if (route.equals("POST /webservice/v4/authenticated/synchronize"))
			return auth == null ? "401" : synchronize(p, email);
		if (route.equals("DELETE /webservice/v4/authenticated/synchronize")) {
			if (auth == null)
				return "401";
			JSONArray a = new JSONArray(p.containsKey("uids") ? p.get("uids") : "[]");
			for (int i = 0; i < a.length(); i++) {
				book("u:" + email).remove(a.getJSONObject(i).optString("uid"));
				removed.add("u:" + email + " " + a.getJSONObject(i).optString("uid"));
			}
			return code(0);
		}
		return null;
	}

	private JSONObject signUp(Map<String, String> p) throws Exception {
		String email = p.get("email"), password = p.get("password");
		if (email == null || !EMAIL.matcher(email).matches())
			return refuse("email", "is invalid");
		if (user(email) != null)
			return refuse("email", "has already been taken");
		if (password == null || password.length() < 6)
			return refuse("password", "is too short (minimum is 6 characters)");
		return signedIn(newUser(email, password).put("terms_and_conditions", p.get("terms_and_conditions")));
	}

	/** Facebook or LinkedIn: the account of that email, created on first use and then bound to that uid. */
	private JSONObject signInWith(Map<String, String> p, String key) throws Exception {
		String email = p.get("email"), uid = p.get(key);
		if (email == null || !EMAIL.matcher(email).matches() || isBlank(uid))
			return refuse("email", "is invalid");
		JSONObject u = user(email);
		if (u == null)
			u = newUser(email, token());
		if (!uid.equals(u.optString(key, uid)))
			return refuse("email", "is linked to another account");
		return signedIn(u.put(key, uid));
	}

	private JSONObject syncTemplates(String known, String base) throws Exception {
		Map<String, String> have = new HashMap<String, String>();
		JSONArray a = new JSONArray(known != null ? known : "[]");
		for (int i = 0; i < a.length(); i++)
			have.put(a.getJSONObject(i).optString("id"), a.getJSONObject(i).optString("updated_at"));
		JSONArray out = new JSONArray();
		a = data.getJSONArray("templates");
		for (int i = 0; i < a.length(); i++) {
			JSONObject t = a.getJSONObject(i);
			String mine = have.get(t.getString("id"));
			// An image_front that is a whole address is given as it is.
			if (mine == null || newer(t.getString("updated_at"), mine))
				out.put(new JSONObject().put("template", new JSONObject().put("id", t.getInt("id"))
						.put("name", t.getString("name")).put("updated_at", t.getString("updated_at"))
						.put("url_image_front", t.has("image_front") ? (t.getString("image_front").contains("://") ? "" : base + "/files/") + t.getString("image_front") : null)
						.put("url_image_back", t.has("image_back") ? base + "/files/" + t.getString("image_back") : null)
						.put("card_design", t.getJSONObject("card_design"))));
		}
		return new JSONObject().put("templates", out);
	}

	/** Links a physical card of the data file to the user: the physical uid becomes one of the user's cards. */
	private JSONObject associate(String uid, Map<String, String> p, String email) throws Exception {
		if (isBlank(uid) || isBlank(p.get("user_email")) || isBlank(p.get("auth_token")))
			return code(1);
		if (email == null)
			return code(5);
		if (!data.getJSONArray("physical_cards").toString().contains(JSONObject.quote(uid)))
			return code(4);
		if (cards.containsKey(uid))
			return code(email.equals(owners.get(uid)) ? 2 : 3);
		newCard(email, uid, new JSONObject().put("email", email).put("physical_existence", true).put("updated_at", now()));
		return code(0);
	}

	/** Saves the user's cards sent as PersonalCard.toJson (new ones have an empty uid); answers them as saved, in that order. */
	private JSONObject syncMyCards(String updated, String email, String base) throws Exception {
		if (email == null)
			return code(5);
		JSONArray a = new JSONArray(updated != null ? updated : "[]");
		for (int i = 0; i < a.length(); i++)
			if (!validEmails(a.getJSONObject(i)))
				return code(7);
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			JSONObject in = a.getJSONObject(i);
			JSONObject card = !isBlank(in.optString("uid")) ? owned(in.getString("uid"), email) : newCard(email, newUid(), new JSONObject());
			if (card != null)
				out.put(new JSONObject().put("card", update(card, in, new HashMap<String, Part>(), base)));
		}
		return code(0).put("cards", out);
	}

	private JSONObject pop(String uid, String who, int refused) throws Exception {
		if (who == null)
			return code(refused);
		if (!cards.containsKey(uid))
			return code(4);
		Map<String, String> book = book(who);
		removed.remove(who + " " + uid);
		if (!book.containsKey(uid))
			book.put(uid, now());
		return code(0).put("card", met(uid, book));
	}

	/**
	 * POP book sync. Takes over the pops made on this device while signed out (phone_token), drops
	 * the deleted_cards, adds the client's cards (cards_uids_with_update) that this user did not
	 * delete (popped offline), then answers the user's popped cards that the client lacks or has
	 * older, and the client's uids that this user deleted or that are no card.
	 */
	private JSONObject synchronize(Map<String, String> p, String email) throws Exception {
		Map<String, String> book = book("u:" + email);
		Map<String, String> device = pops.remove("d:" + p.get("phone_token"));
		if (device != null)
			for (Map.Entry<String, String> e : device.entrySet())
				if (!book.containsKey(e.getKey()))
					book.put(e.getKey(), e.getValue());
		JSONArray a = new JSONArray(p.containsKey("deleted_cards") ? p.get("deleted_cards") : "[]");
		for (int i = 0; i < a.length(); i++) {
			book.remove(a.getJSONObject(i).optString("uid"));
			removed.add("u:" + email + " " + a.getJSONObject(i).optString("uid"));
		}
		Map<String, String> have = new HashMap<String, String>();
		a = new JSONArray(p.containsKey("cards_uids_with_update") ? p.get("cards_uids_with_update") : "[]");
		for (int i = 0; i < a.length(); i++)
			have.put(a.getJSONObject(i).optString("uid"), a.getJSONObject(i).optString("updated_at"));
		for (String uid : have.keySet())
			if (cards.containsKey(uid) && !book.containsKey(uid) && !removed.contains("u:" + email + " " + uid))
				book.put(uid, now());
		JSONArray out = new JSONArray(), deleted = new JSONArray();
		for (String uid : book.keySet())
			if (cards.containsKey(uid) && (!have.containsKey(uid) || newer(cards.get(uid).optString("updated_at"), have.get(uid))))
				out.put(new JSONObject().put("card", met(uid, book)));
		for (String uid : have.keySet())
			if (!book.containsKey(uid) || !cards.containsKey(uid))
				deleted.put(uid);
		return code(0).put("cards", out).put("deleted", deleted);
	}

	/** Writes an uploaded card (PersonalCard.toJson, card_design as a string) and its files into the stored card. */
	private JSONObject update(JSONObject card, JSONObject in, Map<String, Part> up, String base) throws Exception {
		for (String key : FIELDS)
			card.put(key, in.isNull(key) ? null : in.get(key));
		card.put("linkedin_profile", in.isNull("linkedin_public_profile") ? null : in.get("linkedin_public_profile"));
		// The card shows the networks that it has an account of.
		card.put("add_facebook", !isBlank(card.optString("facebook_uid"))).put("add_linkedin", !isBlank(card.optString("linkedin_profile")));
		JSONObject open = new JSONObject(), hidden = new JSONObject();
		JSONArray a = new JSONArray(in.isNull("custom_fields") ? "[]" : in.get("custom_fields").toString());
		for (int i = 0; i < a.length(); i++) {
			JSONObject f = a.getJSONObject(i);
			(f.optBoolean("is_private") ? hidden : open).put(f.getString("custom_field_name"), f.optString("content"));
		}
		card.put("custom_field_values", open).put("private_field_values", hidden);
		JSONObject design = in.isNull("card_design") ? card.getJSONObject("card_design") : new JSONObject(in.get("card_design").toString());
		JSONArray pictures = new JSONArray();
		if (!design.isNull("pictures") && !design.get("pictures").toString().isEmpty()) {
			a = new JSONArray(design.get("pictures").toString());
			for (int i = 0; i < a.length(); i++)
				pictures.put(new JSONObject(a.get(i).toString()));
		}
		picture(pictures, true, store(up.get("picture_front"), base));
		picture(pictures, false, store(up.get("picture_back"), base));
		design.put("pictures", pictures);
		if (up.containsKey("background_front"))
			design.put("background_front_url", store(up.get("background_front"), base));
		if (up.containsKey("background_back"))
			design.put("background_back_url", store(up.get("background_back"), base));
		card.put("card_design", design);
		if (up.containsKey("profile_picture"))
			card.put("profile_picture_url", store(up.get("profile_picture"), base));
		if (up.containsKey("media"))
			card.put("media", new JSONArray().put(new JSONObject().put("medium", new JSONObject().put("url", store(up.get("media"), base)))));
		return card.put("updated_at", now());
	}

	/** Gives the uploaded picture's url to the design's picture of that side, adding one if it has none. */
	private static void picture(JSONArray pictures, boolean front, String url) throws Exception {
		if (url == null)
			return;
		for (int i = 0; i < pictures.length(); i++)
			if (pictures.getJSONObject(i).optBoolean("front") == front) {
				pictures.getJSONObject(i).put("url", url);
				return;
			}
		pictures.put(new JSONObject().put("front", front).put("url", url));
	}

	private String store(Part part, String base) {
		if (part == null)
			return null;
		String name = part.filename != null ? part.filename.replaceAll("[^\\w.-]", "_") : "";
		name = "u" + (files.size() + 1) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		files.put(name, part.data);
		return base + "/files/" + name;
	}

	/** A new card of that owner; a card without a design gets the first template's. */
	private JSONObject newCard(String owner, String uid, JSONObject card) throws Exception {
		if (!card.has("card_design"))
			card.put("card_design", new JSONObject(data.getJSONArray("templates").getJSONObject(0).getJSONObject("card_design").toString()));
		if (!card.has("custom_field_values"))
			card.put("custom_field_values", new JSONObject()).put("private_field_values", new JSONObject());
		if (!card.has("physical_existence"))
			card.put("physical_existence", false);
		card.put("id", nextId++).put("uid", uid);
		cards.put(uid, card);
		owners.put(uid, owner);
		return card;
	}

	private JSONObject owned(String uid, String email) {
		return email != null && email.equals(owners.get(uid)) ? cards.get(uid) : null;
	}

	/** The card as popped: a copy with the meeting date. */
	private JSONObject met(String uid, Map<String, String> book) throws Exception {
		return new JSONObject(cards.get(uid).toString()).put("meeting_date", book.get(uid));
	}

	private Map<String, String> book(String who) {
		if (!pops.containsKey(who))
			pops.put(who, new LinkedHashMap<String, String>());
		return pops.get(who);
	}

	private JSONObject user(String email) {
		return email != null ? users.get(email.toLowerCase()) : null;
	}

	private JSONObject newUser(String email, String password) throws Exception {
		JSONObject u = new JSONObject().put("email", email.toLowerCase()).put("password", password).put("authentication_token", token());
		users.put(email.toLowerCase(), u);
		return u;
	}

	private static JSONObject signedIn(JSONObject u) throws Exception {
		JSONObject user = new JSONObject().put("email", u.getString("email")).put("authentication_token", u.getString("authentication_token"));
		return code(0).put("content", new JSONObject().put("user", user));
	}

	private static JSONObject refuse(String key, String message) throws Exception {
		return code(1).put("messages", new JSONArray().put(new JSONObject().put(key, new JSONArray().put(message))));
	}

	private static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	private static boolean validEmails(JSONObject in) {
		for (String key : new String[] { "email", "email2" })
			if (!in.isNull(key) && !in.optString(key).isEmpty() && !EMAIL.matcher(in.optString(key)).matches())
				return false;
		return true;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** True when a is a later time than b, or b is not a time. */
	private static boolean newer(String a, String b) {
		try {
			return format().parse(a).after(format().parse(b));
		} catch (Exception e) {
			return true;
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String now() {
		return format().format(new Date());
	}

	private String token() {
		return String.format("%016x%016x", random.nextLong(), random.nextLong());
	}

	private String newUid() {
		String uid;
		do
			uid = Integer.toHexString(0x10000000 + random.nextInt(0x70000000));
		while (cards.containsKey(uid));
		return uid;
	}

	/** Query string, then a url-encoded or multipart/form-data body (files go to up). */
	private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, Part> up) throws IOException {
		form(ex.getRequestURI().getRawQuery(), "UTF-8", p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type != null ? type : "";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		byte[] body = buf.toByteArray();
		if (type.startsWith("multipart/form-data"))
			multipart(body, param(type, "boundary"), p, up);
		else if (body.length > 0)
			form(new String(body, "ISO-8859-1"), param(type, "charset") != null ? param(type, "charset") : "UTF-8", p);
	}

	private static void form(String s, String charset, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), charset), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), charset));
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Part> up) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (next < 0 || headersEnd < 0)
				break;
			String headers = new String(body, start, headersEnd - start, UTF8);
			Part part = new Part();
			part.filename = param(headers, "filename");
			part.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			if (part.filename != null)
				up.put(param(headers, "name"), part);
			else
				p.put(param(headers, "name"), new String(part.data, UTF8));
			at = next;
		}
	}

	/** A name=value or name="value" parameter of a header. */
	private static String param(String header, String name) {
		for (String s : header.split("[;\r\n]")) {
			s = s.trim();
			if (s.startsWith(name + "=")) {
				s = s.substring(name.length() + 1);
				return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
			}
		}
		return null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j])
				j++;
			if (j == b.length)
				return i;
		}
		return -1;
	}
}
