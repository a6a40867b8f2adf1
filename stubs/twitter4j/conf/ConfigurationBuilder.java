/*
 * Stand-in for twitter4j, the client of Twitter, a sign-in service that can't be reached here.
 * Nothing is signed or sent, so the consumer key and secret are not kept.
 */
package twitter4j.conf;

public class ConfigurationBuilder {

	public ConfigurationBuilder() {
	}

	public ConfigurationBuilder setOAuthConsumerKey(String oAuthConsumerKey) {
		return this;
	}

	public ConfigurationBuilder setOAuthConsumerSecret(String oAuthConsumerSecret) {
		return this;
	}

	public Configuration build() {
		return new Configuration();
	}
}
