/*
 * Stand-in for the Facebook SDK, the client of a sign-in service that can't be reached here.
 * No share dialog is ever opened, so only the callback types that the app names are here.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}
}
