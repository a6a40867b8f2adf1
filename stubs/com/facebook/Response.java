/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 */
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The reply to one request: a graph object, or an error.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
