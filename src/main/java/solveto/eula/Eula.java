/*
 * Builds a dialog that shows the agreement text as HTML with clickable links. With buttons enabled
 * it cannot be cancelled, swallows most keys, records acceptance in the default shared preferences
 * and finishes the host activity on decline. Without buttons it is a plain text dialog.
 */
package solveto.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import me.solveto.app.R;

/**
 * Building the dialog which displays the EULA.
 * 
 */
public class Eula extends AlertDialog {
	/**
	 * Joined with the version string, so a new version needs a fresh acceptance.
	 */
	private final String EULA_PREFIX = "eula_";
	private Activity activity;
	/**
	 * When false the dialog gets no buttons, no key guard and stays cancelable.
	 */
	private boolean button = true;

	public Eula(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws.
		activity = (Activity) context;
		build();
	}

	public Eula(Context context, boolean b) {
		super(context);
		activity = (Activity) context;
		button = b;
		build();
	}

	public void build() {

		final String eula_key = EULA_PREFIX + activity.getString(R.string.eula_version);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		String title = activity.getString(R.string.eula_title);
		String message = activity.getString(R.string.eula);

		setTitle(title);

		TextView tvTC = new TextView(activity);
		tvTC.setPadding(50, 50, 50, 50);
		tvTC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvTC.setText(Html.fromHtml(message));
		tvTC.setMovementMethod(LinkMovementMethod.getInstance());
		setView(tvTC);

		if (button) {
			setCancelable(false);
			setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Key codes outside 19 to 23 are consumed, so together with
					// setCancelable(false) only the buttons can close the dialog.
					return (keyCode < 19 || keyCode > 23) ? true : false;
				}
			});
			setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.accept),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(eula_key, true);
							// commit writes synchronously, so the flag is stored before the dialog
							// goes away.
							editor.commit();
							dismiss();
						}
					});

			setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.decline),
					new DialogInterface.OnClickListener() {
						/**
						 * Close app if the user doesn't accept the EULA.
						 */
						public void onClick(DialogInterface dialog, int which) {
							// Declining finishes the host activity instead of just dismissing.
							activity.finish();
						}
					});
		}
	}
}
