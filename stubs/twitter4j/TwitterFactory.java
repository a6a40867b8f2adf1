/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 */
package twitter4j;

import twitter4j.conf.Configuration;

public class TwitterFactory {

	public TwitterFactory(Configuration configuration) {
	}

	public Twitter getInstance() {
		return new Twitter();
	}
}
