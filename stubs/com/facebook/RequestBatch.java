/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
	private final List<Request> requests = new ArrayList<Request>();

	public RequestBatch() {
	}

	public void add(Request request) {
		requests.add(request);
	}

	/**
	 * Answers each request in turn, on the calling thread.
	 */
	public void executeAsync() {
		for (Request request : requests)
			request.complete();
	}
}
