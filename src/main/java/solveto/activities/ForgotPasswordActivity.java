/*
 * Sends a password reset request for an email address the user types. The send button first checks
 * that the field is not empty and that the device is online, and shows an alert otherwise. It then
 * shows a modal spinner and calls UserAPI.resetPassword on a background thread. The reply's code
 * picks the outcome: a not-found toast naming the address, or a sent toast followed by closing the
 * screen; each HTTP failure type has its own toast. All UI work from the thread goes through
 * runOnUiThread, and the spinner is cancelled last whatever happens.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import me.solveto.app.R;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;
import solveto.webservice.ResponseParser;
import solveto.webservice.UserAPI;

public class ForgotPasswordActivity extends SherlockActivity {
	private TextView tvText;
	private Button btnSend;
	private EditText etEmail;
	/**
	 * Created on each send click before the thread starts; the thread's last step cancels it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		initWidgets();
		initSherlock();
		initFont();
		initButtons();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}

	private void initButtons() {
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; the address format is left to the server.
				if (etEmail.getText().length() > 0) {
					if (Utils.isInternetConnected(ForgotPasswordActivity.this)) {
						createDialogProgressBar(getString(R.string.forgot_password_sending));
						// The request runs on its own thread because network calls can't run on
						// the UI thread, and every UI change is posted back.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String responseBody = UserAPI.resetPassword(etEmail.getText().toString());
									// parseCode reads the reply's numeric code. Codes other than 4
									// and 0 give no message: the spinner is cancelled and the
									// screen stays open.
									int code = ResponseParser.parseCode(responseBody);
									// 4: address not found, 0: mail sent
									if (code == 4) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The not-found string takes the typed address as
												// its format argument.
												Toast.makeText(ForgotPasswordActivity.this,
														getString(R.string.forgot_password_not_found, etEmail.getText().toString()), Toast.LENGTH_LONG).show();
											}
										});
									} else if (code == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(ForgotPasswordActivity.this,
														getString(R.string.forgot_password_sent), Toast.LENGTH_LONG).show();
												// This runnable is queued before the spinner cancel
												// below, so both run in that order on the UI thread.
												finish();
											}
										});
									}
								} catch (InternalServerErrorException e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ForgotPasswordActivity.this, getString(R.string.server_error),
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (ServiceUnavailableException e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ForgotPasswordActivity.this, getString(R.string.http_error_503),
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (GatewayTimeOutException  e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ForgotPasswordActivity.this, getString(R.string.http_error_504),
													Toast.LENGTH_LONG).show();
										}
									});
								} catch (IOException | UnauthorizedException e) {
									// Transport errors and an unauthorized reply share the generic
									// message.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ForgotPasswordActivity.this, getString(R.string.error_communicate_server),
													Toast.LENGTH_LONG).show();
										}
									});
								}
								// Runs after every outcome, success or caught error, so the
								// spinner never stays up.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.cancel();
									}
								});
							}
						}).start();
					} else {
						// Offline: nothing is sent and no spinner is shown.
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
		boolean b = false;
		switch (item.getItemId()) {
		// The action bar's up button closes the screen with the same slide animation as back.
		case (android.R.id.home):
			finish();
			overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	private void initWidgets() {
		btnSend = (Button) findViewById(R.id.btnForgotPassword);
		etEmail = (EditText) findViewById(R.id.etForgotPasswordEmail);
		tvText = (TextView) findViewById(R.id.tvForgotPassword);
	}

	private void initSherlock() {
		SpannableString s = new SpannableString(getString(R.string.forgot));
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	private void initFont() {
		// The font is loaded from the app's assets and applied to the button, the text and the
		// email field.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
		btnSend.setTypeface(fontRobotoLight);
		tvText.setTypeface(fontRobotoLight);
		etEmail.setTypeface(fontRobotoLight);
	}
	
	private void createDialog(String text) {
		// A null button listener still dismisses the dialog when OK is pressed; the message is
		// shown as the title.
		AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.ok), null).setTitle(text).create();
		ad.show();
	}
	
	private void createDialogProgressBar(String mess) {
		// Not cancelable, so the user can't dismiss it while the request is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mess);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
