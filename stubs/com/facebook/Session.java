/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 * The stand-in user is always signed in: a session opens at once, without a login screen, and
 * is granted every permission it asks for. Callbacks run on the calling thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
	private static Session activeSession;
	/**
	 * Callbacks of the UiLifecycleHelpers; they follow whichever session is active.
	 */
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Set<String> permissions = new LinkedHashSet<String>();
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session active and opens it.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		if (openRequest.callback != null)
			callbacks.add(openRequest.callback);
		permissions.add("public_profile");
		permissions.addAll(openRequest.permissions);
		changeState(SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		permissions.addAll(newPermissionsRequest.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		permissions.addAll(newPermissionsRequest.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * No login screen is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state != SessionState.CREATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	static void addActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.add(callback);
	}

	static void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	private void changeState(SessionState newState) {
		state = newState;
		List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		if (this == activeSession)
			toCall.addAll(activeSessionCallbacks);
		for (StatusCallback callback : toCall)
			callback.call(this, newState, null);
	}
}
