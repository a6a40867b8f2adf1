/*
 * Drives the app's account flows under Robolectric: sign-in, sign-up, password reset, Facebook and
 * LinkedIn login, session restore and expiry, the create-account prompt and sign-out. Each test
 * starts on a fresh database and session from Fixtures.reset with the EULA accepted, and on a new
 * StubServer that the app's calls are pointed at; tearDown stops it and clears the email
 * properties that some tests set. Screens are chained by hand: next builds the activity the
 * previous one started, and back hands its result to the parent, so checks on the home come after
 * back. Server replies arrive from other threads, so tests poll with waitFor until a toast, a
 * finish or a dialog shows.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import me.solveto.app.R;

import server.StubServer;
import solveto.Fixtures;
import solveto.db.DAOPersonalCard;
import solveto.db.PersonalCard;
import solveto.dialog.CloseCreateAccountDialog;
import solveto.dialog.LinkedinDialog;
import solveto.eula.Eula;
import solveto.session.UserSession;

/** The account jobs, run from the home against the StubServer and the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Started anew for each test, and the app's calls go to it through the property that
	 * Fixtures.server sets.
	 */
	private StubServer srv;
	private Context c;

	@Before
	public void setUp() throws Exception {
		// The returned application context is used below to read strings and shared preferences.
		c = Fixtures.reset(true);
		srv = Fixtures.server();
	}

	@After
	public void tearDown() {
		srv.stop();
		// System properties outlive a test, so a refusal set here would otherwise carry into later
		// tests.
		System.clearProperty("stub.facebook.email");
		System.clearProperty("stub.linkedin.email");
	}

	@Test
	public void firstRunGoesFromTheEulaToTheLoginWithNoLogin() throws Exception {
		// Resets again with the EULA not accepted, so the first dialog the home shows is clicked
		// through with its positive button.
		Fixtures.reset(false);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, after which the home has started LoginActivity.
		shadowOf(Looper.getMainLooper()).idle();

		LoginActivity login = next(home, LoginActivity.class);
		login.findViewById(R.id.btnNoLogin).performClick();
		// Choosing no login on first run closes the login screen with RESULT_CANCELED.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void signInFromTheMenuLogsInAndHidesTheLoginItem() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// The log-in menu item is visible before signing in and must be hidden after.
		assertTrue(loginItemShown(home));
		LoginActivity login = login(home);
		// Opened from the menu, the login screen hides the no-login button that the first-run test
		// clicks.
		assertEquals(View.GONE, login.findViewById(R.id.btnNoLogin).getVisibility());
		login.findViewById(R.id.btnLoginUse).performClick();
		SignInActivity signIn = next(login, SignInActivity.class);
		type(signIn, R.id.etSignInEmail, "anna@example.com");
		type(signIn, R.id.etSignInPwd, "anna-secret");
		signIn.findViewById(R.id.btnSignIn).performClick();
		// The sign-in call runs off the main thread, and the screen finishes once the credentials
		// are accepted.
		waitFor(finished(signIn));

		// Results go back up the chain by hand before the home's state is checked.
		back(signIn, login);
		back(login, home);
		assertTrue(UserSession.logged);
		assertEquals("anna-token", UserSession.oauthToken);
		// The credentials are also kept in the autoLogin preferences, the same ones loggedInHome
		// writes.
		assertEquals("anna-token", c.getSharedPreferences("autoLogin", 0).getString("token", null));
		assertEquals("anna@example.com", c.getSharedPreferences("autoLogin", 0).getString("email", null));
		assertFalse(loginItemShown(home));
	}

	@Test
	public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
		signIn.findViewById(R.id.btnSignIn).performClick();
		assertEquals(c.getString(R.string.fill_in), alert().getTitle().toString());

		type(signIn, R.id.etSignInEmail, "anna@example.com");
		type(signIn, R.id.etSignInPwd, "wrong");
		signIn.findViewById(R.id.btnSignIn).performClick();
		// A wrong password ends on the wrong_id toast and leaves the screen open.
		waitFor(toast(R.string.wrong_id));
		assertFalse(signIn.isFinishing());
		assertFalse(UserSession.logged);
	}

	@Test
	public void signUpShowsThePasswordStrengthAndLogsIn() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		LoginActivity login = login(home);
		login.findViewById(R.id.btnLoginCreate).performClick();
		SignUpActivity signUp = next(login, SignUpActivity.class);
		type(signUp, R.id.etSingUpEmail, "new@example.com");
		type(signUp, R.id.etSignUpPassword, "Secret-12");
		ImageView strength = (ImageView) signUp.findViewById(R.id.ivPasswordStrength);
		// Secret-12 has 9 characters, both cases, digits and a dash, so by PasswordCheck's rules
		// it scores 4 and the strong picture is expected.
		assertEquals(R.drawable.password_strong, shadowOf(strength.getDrawable()).getCreatedFromResId());
		type(signUp, R.id.edCPassword, "Secret-12");
		signUp.findViewById(R.id.btnSignUp).performClick();
		waitFor(finished(signUp));

		back(signUp, login);
		back(login, home);
		assertTrue(UserSession.logged);
		assertEquals("new@example.com", UserSession.email);
		assertFalse(loginItemShown(home));
	}

	@Test
	public void signUpRefusesDifferentPasswordsAndATakenEmail() throws Exception {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		type(signUp, R.id.etSingUpEmail, "anna@example.com");
		type(signUp, R.id.etSignUpPassword, "Secret-12");
		// The confirmation differs only in the case of its first letter, which must still count as
		// a mismatch.
		type(signUp, R.id.edCPassword, "secret-12");
		signUp.findViewById(R.id.btnSignUp).performClick();
		assertEquals(c.getString(R.string.pwd_same), alert().getMessage().toString());

		type(signUp, R.id.edCPassword, "Secret-12");
		signUp.findViewById(R.id.btnSignUp).performClick();
		waitFor(toast("email has already been taken"));
		assertFalse(signUp.isFinishing());
		assertFalse(UserSession.logged);
	}

	@Test
	public void aReplyThatIsNotJsonLogsNobodyIn() throws Exception {
		// Every address of the service answers with a picture.
		System.setProperty("solveto.server", srv.baseUrl() + "/files/card_back.png?");
		SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
		type(signIn, R.id.etSignInEmail, "anna@example.com");
		type(signIn, R.id.etSignInPwd, "anna-secret");
		signIn.findViewById(R.id.btnSignIn).performClick();
		// Sign-in reports an unreadable reply as wrong credentials.
		waitFor(toast(R.string.wrong_id));
		assertFalse(signIn.isFinishing());

		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		type(signUp, R.id.etSingUpEmail, "new@example.com");
		type(signUp, R.id.etSignUpPassword, "Secret-12");
		type(signUp, R.id.edCPassword, "Secret-12");
		signUp.findViewById(R.id.btnSignUp).performClick();
		// Sign-up reports the same reply as a communication error instead.
		waitFor(toast(R.string.error_communicate_server));
		assertFalse(signUp.isFinishing());
		assertLoggedOut();
	}

	@Test
	public void forgotPasswordSendsOnlyForAKnownEmail() throws Exception {
		LoginActivity login = login(Robolectric.setupActivity(HomeActivity.class));
		login.findViewById(R.id.btnLoginUse).performClick();
		SignInActivity signIn = next(login, SignInActivity.class);
		signIn.findViewById(R.id.tvForgot).performClick();
		ForgotPasswordActivity forgot = next(signIn, ForgotPasswordActivity.class);

		type(forgot, R.id.etForgotPasswordEmail, "nobody@example.com");
		forgot.findViewById(R.id.btnForgotPassword).performClick();
		// The not-found message carries the email filled into its string's placeholder.
		waitFor(toast(c.getString(R.string.forgot_password_not_found, "nobody@example.com")));
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.etForgotPasswordEmail, "anna@example.com");
		forgot.findViewById(R.id.btnForgotPassword).performClick();
		waitFor(toast(R.string.forgot_password_sent));
		// Only a known email finishes the screen.
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void facebookLoginFromTheHome() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		LoginActivity login = login(home);
		FacebookConnectActivity fb = facebook(login);

		back(fb, login);
		back(login, home);
		assertTrue(UserSession.logged);
		assertEquals("test.user@example.com", UserSession.email);
		assertTrue(c.getSharedPreferences("autoLogin", 0).getString("token", "").length() > 0);
		assertFalse(loginItemShown(home));
	}

	@Test
	public void aRefusedFacebookLoginLeavesTheUserLoggedOut() throws Exception {
		// An email that is not valid makes the Facebook login fail.
		System.setProperty("stub.facebook.email", "not-an-email");
		FacebookConnectActivity fb = facebook(login(Robolectric.setupActivity(HomeActivity.class)));

		// The Facebook screen still finishes, since facebook() waits for that, but with
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		assertLoggedOut();
	}

	@Test
	public void linkedinLoginThroughTheDialogsCallback() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		LoginActivity login = linkedin(login(home));

		// LinkedIn runs on the login screen through a dialog, so the login screen itself finishes
		// with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		back(login, home);
		assertTrue(UserSession.logged);
		assertEquals("test.user@example.com", UserSession.email);
		assertFalse(loginItemShown(home));
	}

	@Test
	public void aRefusedLinkedinLoginLeavesTheUserLoggedOut() throws Exception {
		System.setProperty("stub.linkedin.email", "not-an-email");
		LoginActivity login = linkedin(login(Robolectric.setupActivity(HomeActivity.class)));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertLoggedOut();
	}

	@Test
	public void theSavedSessionIsRestoredAtStart() throws Exception {
		// The home is started with a token and email already saved in autoLogin.
		HomeActivity home = loggedInHome();

		assertTrue(UserSession.logged);
		assertEquals("anna-token", UserSession.oauthToken);
		assertEquals("anna@example.com", UserSession.email);
		assertFalse(loginItemShown(home));
	}

	@Test
	public void anExpiredSessionOffersToSignInAgain() throws Exception {
		HomeActivity home = loggedInHome();
		// The solveto.401 broadcast tells the running home that the session has expired.
		c.sendBroadcast(new Intent("solveto.401"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(c.getString(R.string.session_expired), alert().getMessage().toString());
		// Accepting the alert opens the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(home, LoginActivity.class);
	}

	@Test
	public void theCreateAccountPromptShowsWhenDueAndCanBePostponed() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Turns on the prompt that Fixtures.reset turns off, so the home opens LoginActivity at
		// start.
		prefs.edit().putBoolean("SHOW_CREATE_ACCOUNT", true).commit();
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		LoginActivity prompt = next(home, LoginActivity.class);
		// Backing out of the prompt and returning to the home makes it offer
		// CloseCreateAccountDialog.
		prompt.onBackPressed();
		back(prompt, home);

		Dialog close = ShadowDialog.getLatestDialog();
		assertTrue(close instanceof CloseCreateAccountDialog);
		// The days button postpones the prompt.
		close.findViewById(R.id.btnDialogCloseAccountDays).performClick();
		Robolectric.setupActivity(HomeActivity.class);
		assertNull(shadowOf(home).getNextStartedActivity());

		// Moving the saved date a second into the past makes the prompt due again.
		prefs.edit().putLong("SHOW_CREATE_ACCOUNT_DATE", System.currentTimeMillis() - 1000).commit();
		home = Robolectric.setupActivity(HomeActivity.class);
		next(home, LoginActivity.class);
	}

	@Test
	public void aboutSignOutDeletesThePersonalCardsAndLogsOut() throws Exception {
		PersonalCard card = new PersonalCard();
		// A personal card and a picture file named after its UID, both of which signing out must
		// remove.
		card.setUID("a1b2c3d4");
		DAOPersonalCard dao = DAOPersonalCard.getInstance(c);
		dao.open();
		dao.create(card);
		dao.close();
		File front = c.getFileStreamPath("a1b2c3d4_front.jpg");
		assertTrue(front.createNewFile());
		HomeActivity home = loggedInHome();
		choose(home, R.id.action_about);
		// About is started for a result, which back() later hands to the home.
		assertEquals(AboutActivity.REQUEST_CODE, shadowOf(home).getNextStartedActivityForResult().requestCode);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(c, AboutActivity.class)).setup().get();
		assertEquals("anna@example.com", about.findPreference("email").getSummary());

		Preference signOut = about.findPreference("sign_out");
		// Calls the sign-out listener directly instead of clicking the preference.
		signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
		back(about, home);
		assertLoggedOut();
		assertNull(UserSession.email);
		dao.open();
		assertTrue(dao.getAll().isEmpty());
		dao.close();
		assertFalse(front.exists());
		assertTrue(loginItemShown(home));
		// A new home must not restore the session, so the saved token is gone as well.
		Robolectric.setupActivity(HomeActivity.class);
		assertFalse(UserSession.logged);
	}

	// ===========================================================
	// The user's steps
	// ===========================================================

	private HomeActivity loggedInHome() {
		// The credentials that a previous sign-in leaves in autoLogin.
		c.getSharedPreferences("autoLogin", 0).edit().putString("token", "anna-token").putString("email", "anna@example.com").commit();
		return Robolectric.setupActivity(HomeActivity.class);
	}

	/** The home's menu item "log in". */
	private static LoginActivity login(HomeActivity home) {
		choose(home, R.id.action_login);
		return next(home, LoginActivity.class);
	}

	private static FacebookConnectActivity facebook(LoginActivity login) throws Exception {
		login.findViewById(R.id.btnConnectFacebook).performClick();
		FacebookConnectActivity fb = next(login, FacebookConnectActivity.class);
		waitFor(finished(fb));
		return fb;
	}

	/** LinkedIn's authorisation page answers the WebView with the callback URL and its verifier. */
	private static LoginActivity linkedin(LoginActivity login) throws Exception {
		login.findViewById(R.id.btnConnectLinkedin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof LinkedinDialog;
			}
		});
		WebView wv = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wvLinkedin);
		// Feeds the URL that the dialog's WebView last loaded back to its WebViewClient, as if the
		// page had redirected there, which completes the LinkedIn flow.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, shadowOf(wv).getLastLoadedUrl());
		waitFor(finished(login));
		return login;
	}

	// ===========================================================
	// Helpers
	// ===========================================================

	/** The screen that the app started last, created as Android would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails when the app started no activity, since the intent is then null, or started a
		// different one.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Hands the result of child back to the screen that started it. */
	private static void back(Activity child, Activity parent) {
		// Passes the child's own intent as the request, so the parent finds the request code it
		// started the child with.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Opens the home's menu as the platform does. */
	private static RoboMenu menu(HomeActivity home) {
		RoboMenu menu = new RoboMenu(home);
		// Creates and then prepares the menu, so visibility changed when the menu is prepared is
		// seen.
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void choose(HomeActivity home, int id) {
		MenuItem item = menu(home).findItem(id);
		// A hidden item fails the test rather than being selected anyway.
		assertTrue(item.isVisible());
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static boolean loginItemShown(HomeActivity home) {
		return menu(home).findItem(R.id.action_login).isVisible();
	}

	private void assertLoggedOut() {
		assertFalse(UserSession.logged);
		// An absent token and an empty one both read as "" here.
		assertEquals("", c.getSharedPreferences("autoLogin", 0).getString("token", ""));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static ShadowAlertDialog alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private Callable<Boolean> toast(int id) {
		return toast(c.getString(id));
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	/** Lets the app's threads talk to the StubServer and post back to the main looper. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of 10 ms, about five seconds: each sleeps so background threads can
		// run, then drains the main looper so their posted results are handled.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test.
		assertTrue(done.call());
	}
}
