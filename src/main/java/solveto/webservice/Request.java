package solveto.webservice;

/**
 * The parsed reply of a sign-in or sign-up call (see ResponseParser.parseResponse).
 */
public class Request {
	private int code;
	private String authToken;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
