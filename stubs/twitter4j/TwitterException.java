/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 */
package twitter4j;

public class TwitterException extends Exception {
	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		super(message);
	}
}
