/*
 * Login screen that offers Facebook, LinkedIn, email sign-in and sign-up, and closes itself with
 * RESULT_OK once any route signs the user in. The Facebook, sign-in and sign-up buttons start
 * child activities for a result; onActivityResult passes a successful result on to this screen's
 * caller. LinkedIn runs inside this activity: a helper fetches the profile and email, a worker
 * thread posts them to the server, and the returned token is stored in UserSession and in shared
 * preferences. onCreate must bind the widgets before the font, listener and extra setup, because
 * those steps use the bound fields.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.schema.EmailAddress;
import com.google.code.linkedinapi.schema.Person;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import me.solveto.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.helper.LinkedinConnectHelper;
import solveto.session.UserSession;
import solveto.utils.Utils;
import solveto.webservice.UserAPI;

public class LoginActivity extends SherlockActivity {

	private TextView tvConnectWith;
	private TextView tvOr;
	private TextView tvNoAccountYet;
	private Button btnFacebook;
	private Button btnLinkedin;
	private Button btnLoginUse;
	private Button btnLoginNo;
	private Button btnLoginCreate;
	/**
	 * Only the presence of this key matters; its value is never read, and having it shows the
	 * skip-login button.
	 */
	public static final String EXTRA_FIRST = "FIRST";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		// Runs first because initFont, initButtons and getExtra dereference the fields it assigns
		// and would throw on null otherwise.
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		getExtra();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like back, closing with the same exit animation.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child is started with request code 0, so only resultCode is checked; a success
		// from Facebook, sign-in or sign-up closes this screen with RESULT_OK, while any other
		// result leaves it open for another try.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private void getExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extra = intent.getExtras();
			// If the key is missing, the skip button keeps whatever visibility the layout gives
			// it.
			if (extra != null && extra.containsKey(EXTRA_FIRST)) {
				btnLoginNo.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initButtons() {
		btnFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the Facebook and LinkedIn routes check connectivity before starting;
				// sign-in and sign-up open their screens regardless.
				if (Utils.isInternetConnected(LoginActivity.this)) {
					Intent intent = new Intent(LoginActivity.this, FacebookConnectActivity.class);
					startActivityForResult(intent, 0);
				} else {
					createDialog(LoginActivity.this.getString(R.string.no_internet));
				}

			}
		});
		btnLinkedin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linkedinConnect();
			}
		});
		btnLoginUse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
		btnLoginCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
			}
		});
		// Finishing without setResult leaves the caller with Android's default RESULT_CANCELED,
		// telling it no login happened.
		btnLoginNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
			}
		});
	}

	private void initWidgets() {
		tvConnectWith = (TextView) findViewById(R.id.tvConnectWith);
		tvOr = (TextView) findViewById(R.id.tvOr);
		tvNoAccountYet = (TextView) findViewById(R.id.tvLoginNoAccountYet);
		btnFacebook = (Button) findViewById(R.id.btnConnectFacebook);
		btnLinkedin = (Button) findViewById(R.id.btnConnectLinkedin);
		btnLoginUse = (Button) findViewById(R.id.btnLoginUse);
		btnLoginNo = (Button) findViewById(R.id.btnNoLogin);
		btnLoginCreate = (Button) findViewById(R.id.btnLoginCreate);
	}

	private void initSherlock() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		tvConnectWith.setTypeface(fontRobotoLight);
		tvOr.setTypeface(fontRobotoLight);
		tvNoAccountYet.setTypeface(fontRobotoLight);
		btnLoginUse.setTypeface(fontRobotoLight);
		btnLoginNo.setTypeface(fontRobotoLight);
		btnLoginCreate.setTypeface(fontRobotoLight);
	}

	private void createDialog(String text) {
		// A null listener means OK just dismisses the dialog; the text goes in the title, not the
		// message body.
		AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.ok), null).setTitle(text).create();
		ad.show();
	}

	private void linkedinConnect() {
		if (Utils.isInternetConnected(this)) {
			LinkedinConnectHelper helper = new LinkedinConnectHelper(this);
			// The set asks only for public profile URL, id and first name; the email reaches the
			// callback as a separate argument.
			helper.performLinkedinConnect(new HashSet<ProfileField>(Arrays.asList(ProfileField.PUBLIC_PROFILE_URL, ProfileField.ID,
					ProfileField.FIRST_NAME)), new LinkedinConnectHelper.LinkedinConnectCallback() {

				// Shared between the UI thread, which creates it, and the worker thread, whose
				// sendServer cancels it; it is created before the thread starts, so it is set by
				// the time it is cancelled.
				private ProgressDialog progressDialog;

				@Override
				public void onSuccess(final Person person, final EmailAddress emailAddress) {
					// The body shows dialogs and toasts, so it is posted to the UI thread.
					LoginActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The email goes into the shared session before the check below, and a
							// server sign-in needs both the LinkedIn id and this email.
							UserSession.email = emailAddress.getEmailAddress();
							final String uid = person.getId();

							if ((uid != null) && (UserSession.email != null)) {

								createDialogProgressBar(LoginActivity.this.getString(R.string.get_linkedin_info));
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.hello) + " " + person.getFirstName() + "!",
										Toast.LENGTH_LONG).show();
								// The network call runs off the UI thread; the activity finishes
								// afterwards whatever the outcome, and RESULT_OK is set only when
								// sendServer returns true.
								new Thread(new Runnable() {

									@Override
									public void run() {
										if (sendServer(person)) {
											LoginActivity.this.setResult(RESULT_OK);
										}
										LoginActivity.this.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												LoginActivity.this.finish();
												overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
											}
										});
									}
								}).start();
							} else {
								// A missing id or email closes the screen without setting a
								// result, so the caller sees no login.
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.error_linkedin), Toast.LENGTH_LONG)
										.show();
								LoginActivity.this.finish();
							}
						}
					});

				}

				// Each server failure type shows its own toast and returns false, and the finally
				// block cancels the progress dialog on every path, success included, before the
				// response is parsed. On success the user is marked logged in and the token is
				// saved, so later code can rely on UserSession and the autoLogin preferences
				// agreeing.
				private boolean sendServer(Person person) {
					String response;
					try {
						response = UserAPI.signInLinkedin(UserSession.email, person.getId());
					} catch (InternalServerErrorException e) {
						LoginActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
							}
						});
						return false;
					} catch (ServiceUnavailableException e) {
						LoginActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.http_error_503), Toast.LENGTH_LONG)
										.show();
							}
						});
						return false;
					} catch (GatewayTimeOutException e) {
						LoginActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.http_error_504), Toast.LENGTH_LONG)
										.show();
							}
						});
						return false;
					} catch (IOException e) {
						LoginActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.error_communicate_server),
										Toast.LENGTH_LONG).show();
							}
						});
						return false;
					} catch (UnauthorizedException e) {
						LoginActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.error_communicate_server),
										Toast.LENGTH_LONG).show();
							}
						});
						return false;
					} finally {
						progressDialog.cancel();
					}
					// A rejected or unreadable response clears the email stored earlier, so the
					// session is not left with an address but no token.
					if (!parseResponse(response)) {
						UserSession.email = null;
						return false;
					}
					UserSession.logged = true;
					saveToken();
					return true;
				}

				private void createDialogProgressBar(String mess) {
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setMessage(mess);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				// Only code 0 counts as success. For example
				// {"code":0,"content":{"user":{"authentication_token":"t","email":"e"}}} sets the
				// token to t and the email to e and returns true; any other code, malformed JSON
				// or a missing field returns false.
				private boolean parseResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						if (json != null) {
							int code = json.getInt("code");
							switch (code) {
							case 0:
								JSONObject json_content = json.getJSONObject("content");
								JSONObject json_user = json_content.getJSONObject("user");
								// The token is written before the email is read, so if the email
								// field is missing the token stays set even though false is
								// returned.
								UserSession.oauthToken = json_user.getString("authentication_token");
								UserSession.email = json_user.getString("email");
								return true;
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					return false;
				}

				// Persists the session token and email under the autoLogin preferences file;
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				private void saveToken() {
					SharedPreferences sh = LoginActivity.this.getSharedPreferences("autoLogin", MODE_PRIVATE);
					SharedPreferences.Editor editor = sh.edit();
					editor.putString("token", UserSession.oauthToken);
					editor.putString("email", UserSession.email);
					editor.commit();
				}
			});
		} else {
			// Without a connection the helper is never created, and the same no-internet dialog as
			// the Facebook button is shown.
			createDialog(getString(R.string.no_internet));
		}

	}
}
