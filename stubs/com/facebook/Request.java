/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 * Requests are answered at once, on the calling thread, for the one stand-in user set by the
 * system properties below; nothing is sent anywhere.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphUserCallback userCallback;
	private Bundle parameters;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Batch references such as {result=name:$.uri} are not resolved, since nothing is stored.
	 */
	public void setBatchEntryName(String batchEntryName) {
	}

	public void executeAsync() {
		complete();
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.complete();
	}

	void complete() {
		Response response;
		try {
			response = respond();
		} catch (JSONException e) {
			response = new Response(null, new FacebookRequestError(e.getMessage()));
		}
		if (userCallback != null) {
			GraphUser user = response.getError() == null ? new GraphUser(response.getGraphObject().getInnerJSONObject()) : null;
			userCallback.onCompleted(user, response);
		}
		if (callback != null)
			callback.onCompleted(response);
	}

	private Response respond() throws JSONException {
		if (session == null || !session.isOpened())
			return error("The session is not open");
		if (httpMethod == HttpMethod.POST) {
			if (!session.getPermissions().contains("publish_actions"))
				return error("Publishing needs the publish_actions permission");
			return new Response(new GraphObject(new JSONObject()), null);
		}
		if (graphPath.equals("me"))
			return new Response(new GraphObject(me()), null);
		if (graphPath.equals("me/photos/uploaded")) {
			if (!session.getPermissions().contains("user_photos"))
				return error("Reading photos needs the user_photos permission");
			return new Response(new GraphObject(new JSONObject().put("data", photos())), null);
		}
		return error("Unknown path " + graphPath);
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	/**
	 * The stand-in user; the email is only given with the email permission, and a "fields"
	 * parameter keeps only the fields it names.
	 */
	private JSONObject me() throws JSONException {
		JSONObject user = new JSONObject();
		user.put("id", System.getProperty("stub.facebook.id", "10000"));
		user.put("name", System.getProperty("stub.facebook.name", "Test User"));
		if (session.getPermissions().contains("email"))
			user.put("email", System.getProperty("stub.facebook.email", "test.user@example.com"));
		String fields = parameters == null ? null : parameters.getString("fields");
		if (fields == null)
			return user;
		JSONObject filtered = new JSONObject();
		for (String field : fields.split(","))
			if (user.has(field))
				filtered.put(field, user.get(field));
		return filtered;
	}

	/**
	 * The stand-in user's photos are the image files of the folder stub.facebook.photos, sorted by
	 * name; the full image serves as its own thumbnail.
	 */
	private static JSONArray photos() throws JSONException {
		JSONArray data = new JSONArray();
		String folder = System.getProperty("stub.facebook.photos");
		File[] files = folder == null ? null : new File(folder).listFiles();
		if (files == null)
			return data;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
				String url = "file://" + file.getAbsolutePath();
				data.put(new JSONObject().put("picture", url).put("source", url));
			}
		}
		return data;
	}
}
