package solveto.utils;

/**
 * Values shared by the web-service calls.
 */
public class Constants {
	/** Identifies this device to the server (phone_token, user_token); set at start. */
	public static String userId;
}
