/*
 * Shows the sign-in form, sends the entered email and password through UserAPI on a background
 * thread, and turns the reply into a logged-in session. onCreate builds the screen in order, and
 * initWidgets comes first because the font, button and forgot-password setup all use the view
 * fields it assigns. A tap on the sign-in button checks the fields and the connection, shows a
 * blocking spinner, and starts a thread that stores the server reply in responseBody. The UI
 * thread then closes the spinner and calls parseResponse. On success the token and email go into
 * the static UserSession fields and the autoLogin preferences, and the activity finishes with
 * RESULT_OK.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import me.solveto.app.R;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.session.UserSession;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;
import solveto.webservice.Request;
import solveto.webservice.ResponseParser;
import solveto.webservice.UserAPI;

public class SignInActivity extends SherlockActivity {

	private TextView tvForgot;
	private Button btnSignin;

	private EditText etEmail, etPassword;
	private ToggleButton tbShow;

	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread in the sign-in click handler and read on the UI thread by
	 * parseResponse, after the runOnUiThread hand-off.
	 */
	private String responseBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Must run before the other init calls, which dereference the fields it fills and would
		// otherwise throw NullPointerException.
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initForgotPassword();

	}
	


	@Override
	public void onBackPressed() {
		// Plays the same slide-out animation as the up arrow and a successful login, so every way
		// off this screen looks alike.
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	private void parseResponse() {
		// Nothing happens when no body arrived, so no toast is shown and the screen stays open.
		if (responseBody != null) {
			Request req = ResponseParser.parseResponse(responseBody);
			// Only a code of 0 is a success; any other code means the credentials were refused,
			// and a fixed wrong_id message is shown.
			if(req.getCode()!=0){
				Toast.makeText(this, getString(R.string.wrong_id), Toast.LENGTH_LONG)
					.show();
			}else{
				Toast.makeText(this, getString(R.string.logged), Toast.LENGTH_LONG)
					.show();
				UserSession.logged = true;
				UserSession.oauthToken = req.getAuthToken();
				UserSession.email = etEmail.getText().toString();
				// saveToken reads UserSession, so the token and email above must already be set
				// when it runs.
				saveToken();
				// RESULT_OK tells the activity that started this one that a login took place.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.left_to_right_enter,
						R.anim.left_to_right_going_out);
			}
		}
	}

	// Init buttons
	private void initButtons() {
		// onTouch fires on every touch event and clears the transformation, so the password shows
		// in plain text while pressed. It returns false so the click still happens, and the click
		// handler then masks the text again once the press completes.
		tbShow.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etPassword.setTransformationMethod(null);
				return false;
			}
		});
		tbShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etPassword
						.setTransformationMethod(new PasswordTransformationMethod());

			}
		});

		btnSignin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields must be non-empty; otherwise the fill_in dialog is shown and no
				// request is made.
				if (etEmail.getText().length() > 0
						&& etPassword.getText().length() > 0) {

					if (Utils.isInternetConnected(SignInActivity.this)) {
						// The spinner cannot be cancelled by the user, so the screen is blocked
						// until the worker thread posts back and closes it.
						createDialogProgressBar(getString(R.string.login));
						responseBody = null;
						// Network I/O runs off the UI thread; every toast or dialog change from it
						// goes through runOnUiThread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									responseBody = UserAPI.signIn(etEmail
											.getText().toString(), etPassword
											.getText().toString());
								} catch (InternalServerErrorException e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													SignInActivity.this,
													getString(R.string.server_error),
													Toast.LENGTH_LONG).show();

										}
									});

								} catch (ServiceUnavailableException e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.cancel();
											Toast.makeText(
													SignInActivity.this,
													getString(R.string.http_error_503),
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (GatewayTimeOutException e) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													SignInActivity.this,
													getString(R.string.http_error_504),
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (IOException e) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													SignInActivity.this,
													getString(R.string.error_communicate_server),
													Toast.LENGTH_LONG).show();
										}
									});

								} catch (UnauthorizedException e) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													SignInActivity.this,
													getString(R.string.wrong_id),
													Toast.LENGTH_LONG).show();
										}
									});
								}

								// Runs after the try/catch whether signIn succeeded or threw, so
								// the spinner is closed on every path. The isShowing check skips
								// cancel when the 503 handler has already closed it.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (progressDialog != null
												&& progressDialog.isShowing()) {
											progressDialog.cancel();
										}
										parseResponse();
									}
								});
							}
						}).start();
					} else {
						createDialog(getString(R.string.no_internet));
					}
				} else {
					createDialog(getString(R.string.fill_in));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in initSherlock leaves with the same back animation.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.left_to_right_enter,
					R.anim.left_to_right_going_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initForgotPassword() {
		SpannableString content = new SpannableString(getResources().getString(
				R.string.forgot));
		// The underline covers the whole label, from 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tvForgot.setText(content);
		tvForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignInActivity.this,
						ForgotPasswordActivity.class);
				// This activity is not finished, so back from ForgotPasswordActivity returns here.
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left,
						R.anim.right_to_left_going_out);

			}
		});
	}

	// Init all the components
	private void initWidgets() {
		btnSignin = (Button) findViewById(R.id.btnSignIn);

		tbShow = (ToggleButton) findViewById(R.id.tbSignInShowPassword);

		etEmail = (EditText) findViewById(R.id.etSignInEmail);
		etPassword = (EditText) findViewById(R.id.etSignInPwd);

		tvForgot = (TextView) findViewById(R.id.tvForgot);
	}

	// Init the custom font in action bar
	private void initSherlock() {
		SpannableString s = new SpannableString(
				getString(R.string.signin_title));
		// The span covers the whole title, so the action bar shows all of it in the condensed font
		// from assets.
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	// Init custom font in view
	private void initFont() {
		// One Typeface is loaded from assets and shared by all four views.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		btnSignin.setTypeface(fontRobotoLight);
		tvForgot.setTypeface(fontRobotoLight);
		etEmail.setTypeface(fontRobotoLight);
		etPassword.setTypeface(fontRobotoLight);
	}

	// Display a dialog with the given text as title and an OK button
	private void createDialog(String text) {
		// The OK button has a null listener, so it only dismisses the dialog.
		AlertDialog ad = new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.ok), null)
				.setTitle(text).create();

		ad.show();
	}

	// Create a progress dialog to waiting
	private void createDialogProgressBar(String mess) {
		// A new dialog replaces the field on each attempt; the worker thread cancels whichever one
		// is current.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mess);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

	}
	
	private void saveToken(){
		// commit writes synchronously on the UI thread, so the token and email are on disk before
		// the activity finishes.
		SharedPreferences sh = getSharedPreferences("autoLogin", MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		editor.putString("token", UserSession.oauthToken);
		editor.putString("email", UserSession.email);
		editor.commit();
	}

}
