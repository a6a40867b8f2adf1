/*
 * Shows the registration form, checks it, creates an account through UserAPI on a background
 * thread, and then logs the new user in. While the user types, a TextWatcher rates the password
 * with PasswordCheck and shows a matching strength image. A tap on the sign-up button requires all
 * three fields, matching passwords and a connection, then shows a blocking spinner and sends the
 * email, the password and the eula_version string. On a normal reply the worker hands off to
 * parseResponse on the UI thread, which stores the session in UserSession and the autoLogin
 * preferences and finishes with RESULT_OK. Each network exception instead closes the spinner and
 * shows its own toast.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import me.solveto.app.R;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.utils.PasswordCheck;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;
import solveto.webservice.Request;
import solveto.webservice.ResponseParser;
import solveto.webservice.UserAPI;

public class SignUpActivity extends SherlockActivity {

	private EditText edEmail, edPassword, edCpassword;
	private Button btnSignup, btnShowPassword, btnShowCpassword;

	private ProgressDialog progressDialog;

	/**
	 * Set by the worker thread before it posts the runnable that calls parseResponse, so the UI
	 * thread reads the new value.
	 */
	private String responseBody;
	/**
	 * Strength indicator next to the password field, hidden while the field is empty.
	 */
	private ImageView ivPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must define every id looked up in initWidgets, or the casts and later calls
		// fail at startup.
		setContentView(R.layout.signup);

		initWidgets();
		// initWidgets has to run before initButton, initFont and initPasswordStrength, which all
		// use the fields it assigns.
		initButton();
		initSherlock();
		initFont();
		initPasswordStrength();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same slide-out animation as the up arrow and a successful sign-up.
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	private void initPasswordStrength() {
		edPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Reads the field itself rather than s; both hold the same text at this point.
				String password = edPassword.getText().toString();
				if (password.equals("")) {
					// INVISIBLE keeps the image's layout space, so the form does not shift when
					// the first character is typed or the last one is deleted.
					ivPassword.setVisibility(View.INVISIBLE);
				} else {
					PasswordCheck.Strength strength = PasswordCheck
							.checkPasswordStrength(password);

					ivPassword.setVisibility(View.VISIBLE);
					switch (strength) {
					case WEAK:
						ivPassword.setImageResource(R.drawable.password_weak);
						break;
					case MEDIUM:
						ivPassword.setImageResource(R.drawable.password_medium);
						break;
					case STRONG:
						ivPassword.setImageResource(R.drawable.password_strong);
						break;
					// Any strength outside these three leaves the previous image in place.
					default:
						break;
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initWidgets() {

		edEmail = (EditText) findViewById(R.id.etSingUpEmail);
		edPassword = (EditText) findViewById(R.id.etSignUpPassword);
		edCpassword = (EditText) findViewById(R.id.edCPassword);
		btnSignup = (Button) findViewById(R.id.btnSignUp);
		btnShowCpassword = (Button) findViewById(R.id.btnSignUpShowCPassword);
		btnShowPassword = (Button) findViewById(R.id.btnSignUpShowPassword);

		ivPassword = (ImageView) findViewById(R.id.ivPasswordStrength);
	}

	private void parseResponse() {
		// A body equal to the literal text 503 is shown as the service-unavailable message instead
		// of being parsed.
		if (responseBody != null && responseBody.equals("503")) {
			Toast.makeText(this, getString(R.string.http_error_503),
					Toast.LENGTH_LONG).show();
		} else {
			Request request = ResponseParser.parseResponse(responseBody);
			// Code 1 is a refusal, and the server's own message text is shown; any other code but
			// 0 is an unreadable reply. Only 0 creates the session.
			if(request.getCode()!=0){
				Toast.makeText(this, request.getCode()==1 ? request.getMessage() : getString(R.string.error_communicate_server),
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getString(R.string.account),
						Toast.LENGTH_LONG).show();
				UserSession.logged = true;
				UserSession.oauthToken = request.getAuthToken();
				// Looks the email field up again by id; it is the same view edEmail holds.
				UserSession.email = ((EditText) findViewById(R.id.etSingUpEmail)).getText().toString();
				// saveToken reads UserSession, so the token and email must be set above first.
				saveToken();
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.left_to_right_enter,
						R.anim.left_to_right_going_out);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Handles the up arrow enabled in initSherlock.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.left_to_right_enter,
					R.anim.left_to_right_going_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initSherlock() {
		SpannableString s = new SpannableString(getString(R.string.signup_title));
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initFont() {
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		btnSignup.setTypeface(fontRobotoLight);
		edCpassword.setTypeface(fontRobotoLight);
		edEmail.setTypeface(fontRobotoLight);
		edPassword.setTypeface(fontRobotoLight);
	}

	private void initButton() {
		// Pressing reveals the password, because onTouch clears the transformation on every event
		// and returns false. The click that follows restores masking, so the text shows only
		// during the press.
		btnShowPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edPassword.setTransformationMethod(null);
				return false;
			}
		});

		btnShowPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edPassword
						.setTransformationMethod(new PasswordTransformationMethod());
			}
		});

		// Same reveal-while-pressed behaviour, but only for the confirmation field.
		btnShowCpassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edCpassword.setTransformationMethod(null);
				return false;
			}
		});

		btnShowCpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edCpassword
						.setTransformationMethod(new PasswordTransformationMethod());
			}
		});

		btnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three fields must be non-empty; otherwise the fill_in dialog is shown and
				// nothing is sent.
				if (edEmail.getText().length() > 0
						&& edPassword.getText().length() > 0
						&& edCpassword.getText().length() > 0) {
					if (!edPassword.getText().toString()
							.equals(edCpassword.getText().toString())) {
						// When this comparison fails, the pwd_same dialog is shown and no request
						// is made.
						createDialog(getString(R.string.pwd_same));
					} else {

						if (Utils.isInternetConnected(SignUpActivity.this)) {
							// The spinner cannot be cancelled by the user; every path through the
							// worker thread below closes it.
							createDialogProgressBar(getString(R.string.creat_account));
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// The eula_version string resource is sent together with
										// the credentials.
										responseBody = UserAPI.signUp(
												edEmail.getText().toString(),
												edPassword.getText().toString(),
												getString(R.string.eula_version));
										// Posted only after signUp returns normally, so
										// parseResponse never runs when an exception was caught.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												progressDialog.cancel();
												parseResponse();
											}
										});
									} catch (InternalServerErrorException e) {
										// Each handled failure closes the spinner first, then
										// shows a toast specific to that error, and the form stays
										// filled in for another try.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												progressDialog.cancel();
												Toast.makeText(
														SignUpActivity.this,
														getString(R.string.server_error),
														Toast.LENGTH_LONG)
														.show();
											}
										});
									} catch (GatewayTimeOutException e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.cancel();
												Toast.makeText(
														SignUpActivity.this,
														getString(R.string.http_error_504),
														Toast.LENGTH_LONG)
														.show();
											}
										});
									} catch (ServiceUnavailableException e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.cancel();
												Toast.makeText(
														SignUpActivity.this,
														getString(R.string.http_error_503),
														Toast.LENGTH_LONG)
														.show();
											}
										});
									} catch (IOException | UnauthorizedException e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.cancel();
												Toast.makeText(
														SignUpActivity.this,
														getString(R.string.error_communicate_server),
														Toast.LENGTH_LONG)
														.show();
											}

										});
									}

								}
							}).start();
						} else {
							createDialog(getString(R.string.no_internet));
						}
					}
				} else {
					createDialog(getString(R.string.fill_in));
				}

			}
		});

	}

	private void createDialog(String text) {
		// The text becomes the dialog message, not the title, and the OK button only dismisses it.
		AlertDialog ad = new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.ok), null).setMessage(text)
				.create();

		ad.show();

	}

	private void createDialogProgressBar(String mess) {
		// A new dialog replaces the field on each attempt, so the worker's cancel calls reach the
		// current spinner.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mess);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

	}
	
	private void saveToken(){
		// Uses the same autoLogin file and token and email keys as sign-in, so either screen
		// leaves the same saved session behind.
		SharedPreferences sh = getSharedPreferences("autoLogin", MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		editor.putString("token", UserSession.oauthToken);
		editor.putString("email", UserSession.email);
		editor.commit();
	}

}
