/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
