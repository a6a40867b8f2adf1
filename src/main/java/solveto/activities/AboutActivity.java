/*
 * Shows an about screen built from a preference resource, where each preference acts as a button:
 * play a video, show the description dialog, open the website, show the terms dialog, or sign out.
 * onCreate inflates the preferences, looks them up, attaches click listeners and fills summaries,
 * in that order. Signing out clears the shared UserSession, blanks the saved auto-login
 * values, deletes every personal card's image files and database rows, and returns RESULT_OK to
 * the caller. Leaving by the home icon, back key or sign-out always plays the same left-to-right
 * slide animation.
 */
package solveto.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.DAOPersonalCard;
import solveto.db.PersonalCard;
import solveto.eula.Eula;
import solveto.session.UserSession;

public class AboutActivity extends SherlockPreferenceActivity {
	public static final int REQUEST_CODE = 12;
	private Preference desc;
	private Preference email;
	private Preference signOut;
	private Preference terms;
	private Preference version;
	private Preference video;
	private Preference website;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference hierarchy must be inflated first, because initWidgets looks each item up
		// with findPreference and would get null otherwise.
		addPreferencesFromResource(R.layout.about);
		initSherlock();

		// initWidgets must run before initButtons and initContent, which dereference the fields it
		// fills.
		initWidgets();
		initButtons();
		initContent();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;

		switch (item.getItemId()) {

		// ActionBar app icon press
			case android.R.id.home: {
				finish();

				// overridePendingTransition is called right after finish so Android uses these
				// animations for this exit instead of the default one.
				overridePendingTransition(R.anim.left_to_right_enter,
						R.anim.left_to_right_going_out);
				res = true;
				break;
			}
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	private void initButtons() {

		video.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens a fixed web address with ACTION_VIEW, so the system picks the app that
				// handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/watch?v=LFE_xpY_i98"));
				startActivity(intent);
				return true;
			}
		});

		desc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				new AlertDialog.Builder(AboutActivity.this)
						.setTitle(getString(R.string.about_description))
						.setMessage(getString(R.string.about_description_text))
						.show();

				return true;
			}
		});

		website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Uri uriUrl = Uri.parse("https://www.cardmaker.example");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

				startActivity(launchBrowser);
				return true;
			}
		});

		terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The Eula is built with false as its second argument and shown on demand.
				Eula termsDialog = new Eula(AboutActivity.this, false);
				termsDialog.show();
				return true;
			}
		});

		signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Clears the session before the stored credentials and local cards are removed.
				UserSession.logged = false;
				UserSession.oauthToken = null;
				UserSession.email = null;
				removeLoginPref();
				cleanPersonalCardsDB();

				Toast.makeText(
						AboutActivity.this,
						getString(R.string.about_sign_out_msg),
						Toast.LENGTH_LONG)
						.show();

				// RESULT_OK tells the activity that started this one for a result that the user
				// signed out.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.left_to_right_enter,
						R.anim.left_to_right_going_out);
				return true;
			}
		});

	}

	protected void cleanPersonalCardsDB() {

		final DAOPersonalCard dao = DAOPersonalCard
				.getInstance(this);
		ArrayList<PersonalCard> list;
		// Each open/getAll/close sequence holds the DAO instance's monitor, so it doesn't
		// interleave with other blocks synchronized on that same instance.
		synchronized (dao) {
			dao.open();
			list = dao.getAll();
			dao.close();
		}

		// Image files sit in the app's files directory, named by card UID; for UID 42 these are
		// "42_back.jpg" and "42_front.jpg". Missing files are skipped.
		for (final PersonalCard card : list) {
			File fileBack = getFileStreamPath(card.getUID() + "_back.jpg");
			File fileFront = getFileStreamPath(card.getUID() + "_front.jpg");
			if (fileBack.exists()) {
				fileBack.delete();
			}
			if (fileFront.exists()) {
				fileFront.delete();
			}
		}

		// Rows are destroyed only after the files are deleted, because the UIDs that name those
		// files come from these rows.
		synchronized (dao) {
			dao.open();
			dao.destroyAll();
			dao.close();
		}

	}

	private void removeLoginPref() {

		SharedPreferences sh = getSharedPreferences("autoLogin", MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();

		// Both keys are overwritten with empty strings rather than removed, and commit writes them
		// synchronously.
		editor.putString("token", "");
		editor.putString("email", "");

		editor.commit();
	}

	private void initWidgets() {

		video = findPreference("video");
		desc = findPreference("description");
		version = findPreference("version");
		email = findPreference("email");
		website = findPreference("website");
		terms = findPreference("term_of_use");
		signOut = findPreference("sign_out");

	}

	private void initContent() {

		// The email summary keeps its resource default when no session email is set.
		if (UserSession.email != null) {
			email.setSummary(UserSession.email);
		}

		try {
			PackageInfo pInfo;

			// Reads the installed versionName; if the lookup fails, the stack trace is printed and
			// the version summary stays unchanged.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			version.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		website.setSummary("https://www.cardmaker.example");

	}

	private void initSherlock() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

}
