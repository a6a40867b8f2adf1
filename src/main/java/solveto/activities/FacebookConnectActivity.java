/*
 * Signs the user in with Facebook and then with the app's own server. onCreate opens a new read
 * session that asks for public_profile and email. Once that session is open, a Graph "me" request
 * fetches id, name and email, which are kept in uid and UserSession.email. If both arrive, a
 * spinner is shown and sendServer posts them from a background thread. A reply with code 0 stores
 * the returned token, marks the session logged, saves token and email to preferences and sets
 * RESULT_OK; the activity then finishes whatever the outcome.
 */
package solveto.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.util.Arrays;

import me.solveto.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.webservice.UserAPI;

public class FacebookConnectActivity extends SherlockActivity {
	public static final int CODE = 1;
	/**
	 * Facebook user id from the Graph response; it is written in the request callback and read by
	 * the sign-in thread.
	 */
	private String uid;
	/**
	 * Created by createDialogProgressBar just before sendServer starts, so the thread's finally
	 * block finds it set.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_connect);
		initSherlock();
        
        // A fresh session is made the active one so that onActivityResult can hand the login
        // result back to it through Session.getActiveSession().
        Session s = new Session(this);
        Session.setActiveSession(s);
        Session.OpenRequest request = new Session.OpenRequest(this);
        request.setPermissions(Arrays.asList("public_profile", "email"));
        
        request.setCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// Only an open session is acted on; any other state reported here does nothing and
				// leaves the screen open.
				if (session.isOpened()) {
					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								// Skips all work, including the toast and finish, once the
								// activity is already closing.
								if (!FacebookConnectActivity.this.isFinishing()) {
									uid = user.getId();
									UserSession.email = (String)user.asMap().get("email");
									// A missing id or email ends the flow with an error toast
									// instead of a server call.
									if (uid != null && UserSession.email != null) {
								    	createDialogProgressBar(getString(R.string.get_fb_info));
										Toast.makeText(FacebookConnectActivity.this, getString(R.string.hello)+" "+user.getName()+"!", Toast.LENGTH_LONG).show();
										sendServer();
									} else {
										Toast.makeText(FacebookConnectActivity.this, getString(R.string.error_facebook), Toast.LENGTH_LONG).show();
										finish();
									}
								}
							} else {						
								Toast.makeText(FacebookConnectActivity.this, getString(R.string.error_facebook), Toast.LENGTH_LONG).show();
								finish();
							}
						}
					});
					
					// Limits the me request to the fields read in onCompleted, joined as
					// "id,name,email".
					String REQUEST_FIELDS = TextUtils.join(",", new String[]{"id", "name", "email"});
					Bundle parameters = new Bundle();
				    parameters.putString("fields", REQUEST_FIELDS);
					request.setParameters(parameters);
					request.executeAsync();
				}	
			}

        });
        // Starts the login; the callback above runs when the session state changes.
        s.openForRead(request);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the Facebook login screen's result to the session so that it can finish opening
	    // and report to the callback.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void initSherlock() {
		getSupportActionBar().setTitle("");
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}
	
    private void createDialogProgressBar(String mess) {
    	progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mess);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
    }
	
    private void saveToken() {
    	// The token and email are kept under the "autoLogin" preferences. commit writes
    	// synchronously, and this method is called from the sign-in thread rather than the UI
    	// thread.
    	SharedPreferences sh = getSharedPreferences("autoLogin", MODE_PRIVATE);
    	SharedPreferences.Editor editor = sh.edit();
    	editor.putString("token", UserSession.oauthToken);
    	editor.putString("email", UserSession.email);
    	editor.commit();
	}
    
    private void sendServer() {
    	// The network call runs off the UI thread, and each error toast is posted back with
    	// runOnUiThread.
    	new Thread(new Runnable() {
    		private String responseBody;
    		
			@Override
			public void run() {
				try {
					// Sends the Facebook email and id. Each HTTP failure type caught below maps to
					// its own message.
					responseBody = UserAPI.signInFacebook(UserSession.email, uid);
					// RESULT_OK is set only when the server accepted the login; a refusal or any
					// caught exception finishes with the default result.
					if (parseResponse()) {
						UserSession.logged = true;
						saveToken();
						setResult(Activity.RESULT_OK);
					}
				} catch (InternalServerErrorException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FacebookConnectActivity.this, getString(R.string.server_error),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (ServiceUnavailableException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FacebookConnectActivity.this, getString(R.string.http_error_503),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (GatewayTimeOutException  e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FacebookConnectActivity.this, getString(R.string.http_error_504),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException | UnauthorizedException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FacebookConnectActivity.this, getString(R.string.error_communicate_server),
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					progressDialog.cancel();
					finish();
				}
			}
			
			// Only a code of 0 replaces the token and email and returns true; otherwise the email
			// set before the call is cleared, and malformed JSON is only logged.
			private boolean parseResponse() {
				try {
					// A success reply holds code 0 plus content.user with authentication_token and
					// email. A missing key also throws JSONException and ends in the catch.
					JSONObject json = new JSONObject(responseBody);
					if (json != null) {
						int code = json.getInt("code");
						if (code == 0) {
							JSONObject jsonUser = json.getJSONObject("content").getJSONObject("user");
			    	    	UserSession.oauthToken = jsonUser.getString("authentication_token");
			    	    	UserSession.email = jsonUser.getString("email");
			    	    	return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UserSession.email = null;
				return false;
			}
			
		}).start();
    }
}
