/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 */
package twitter4j.conf;

public class Configuration {

	Configuration() {
	}
}
