/*
 * Runs a LinkedIn OAuth login across three threads and returns the user's profile and email
 * through a callback. A first worker thread gets a request token and its authorization URL. The UI
 * thread then shows a LinkedinDialog on that URL. Once the dialog reports a verifier, a second
 * worker exchanges it for an access token and fetches the data. The OAuth service and request
 * token are kept in fields so the second worker can reach the ones made by the first.
 */
package solveto.helper;

import android.app.Activity;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.EmailAddress;
import com.google.code.linkedinapi.schema.Person;

import java.util.Set;

import solveto.dialog.LinkedinDialog;

public class LinkedinConnectHelper {

	public interface LinkedinConnectCallback {
		public void onSuccess(Person infoPerson, EmailAddress mail);
	}

	private final Activity currentActivity;
	private LinkedInOAuthService oAuthService;
	private LinkedInRequestToken requestToken;

	public LinkedinConnectHelper(final Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Returns at once; the result arrives later on a background thread, so the callback must
	 * switch to the UI thread itself before touching views. A second call before the first
	 * finishes overwrites the shared service and token fields.
	 */
	public void performLinkedinConnect(final Set<ProfileField> requestedFields,
			final LinkedinConnectCallback callback) {

		Thread linkedinThread = new Thread(new Runnable() {

			private String authUrl;

			@Override
			public void run() {

				oAuthService = LinkedInOAuthServiceFactory.getInstance()
						.createLinkedInOAuthService("YOUR_LINKEDIN_API_KEY",
								"YOUR_LINKEDIN_API_SECRET");
				requestToken = oAuthService
						.getOAuthRequestToken("x-oauthflow-linkedin://callback");

				authUrl = requestToken.getAuthorizationUrl();
				// The dialog is created and shown on the UI thread, hence the hop back from the
				// worker.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinkedinDialog dialog = new LinkedinDialog(
								currentActivity, authUrl);
						dialog.show();
						dialog.setVerifierListener(new LinkedinDialog.OnVerifyListener() {
							@Override
							public void onVerify(final String verifier) {
								// A null verifier ends the flow silently and the callback is never
								// invoked.
								if (verifier != null) {
									Thread LinkedinGetInfoThread = new Thread(
											new Runnable() {

												@Override
												public void run() {

													final LinkedInAccessToken accessToken = oAuthService
															.getOAuthAccessToken(
																	LinkedinConnectHelper.this.requestToken,
																	verifier);
													LinkedInApiClientFactory factory = LinkedInApiClientFactory
															.newInstance(
																	"YOUR_LINKEDIN_API_KEY",
																	"YOUR_LINKEDIN_API_SECRET");
													LinkedInApiClient client = factory
															.createLinkedInApiClient(accessToken);

													final Person person = client
															.getProfileForCurrentUser(requestedFields);

													final EmailAddress emailAddress = client
															.getEmailAddressForCurrentUser();

													callback.onSuccess(person,
															emailAddress);
												}
											});
									LinkedinGetInfoThread.start();
								}
							}
						});
					}
				});
			}
		});

		linkedinThread.start();

	}

}
