/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 */
package twitter4j.auth;

public class RequestToken {
	private final String token;
	private final String authenticationURL;

	public RequestToken(String token, String authenticationURL) {
		this.token = token;
		this.authenticationURL = authenticationURL;
	}

	public String getToken() {
		return token;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}
}
