/*
 * Robolectric tests that drive the app's own-card screens end to end: the home, the template
 * chooser, the front and back design editors, the preview, the card-data screen and its picture,
 * document and social-network screens, with a StubServer answering the web calls. Each test starts
 * from Fixtures.reset and a signed-in user. The start helper reads the intent the current screen
 * just launched, copies it through a Parcel and builds the next activity, and returnTo hands a
 * finished screen's result back. Saving and syncing run off the main thread, so until polls the
 * looper and stored state until a condition holds.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import me.solveto.app.R;
import server.StubServer;
import solveto.Fixtures;
import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.DAOPersonalCard;
import solveto.db.JSONParser;
import solveto.db.PersonalCard;
import solveto.session.UserSession;
import solveto.webservice.CardAPI;

/** The user's own cards, from the home against the StubServer and the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCardsTest {
	/**
	 * Started fresh in setUp; its baseUrl is what uploaded images and documents must start with.
	 */
	private StubServer srv;
	/**
	 * Context returned by Fixtures.reset; every DAO singleton and file path used by the helpers
	 * goes through it.
	 */
	private Context c;
	/**
	 * Kept so a test can pause and resume the home it built; each call of home() replaces it.
	 */
	private ActivityController<HomeActivity> homeCtl;
	/**
	 * The latest home built; shownCard reads its pager, so home() or designer() must have run
	 * first.
	 */
	private HomeActivity home;

	/**
	 * Runs before each test; the sign-in comes only after the server is started.
	 */
	@Before
	public void setUp() throws Exception {
		c = Fixtures.reset(true);
		srv = Fixtures.server();
		Fixtures.logInAnna();
	}

	@After
	public void tearDown() {
		// Stops the server started in setUp, also when the test failed, since an @After method
		// always runs.
		srv.stop();
	}

	// ---- helpers ----

	private static void idle() {
		// Runs the main looper's tasks due within one second of virtual time, so short postDelayed
		// work of the screens runs too; it does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Polls up to 200 rounds: each advances the looper by a virtual second, checks the condition,
	 * then sleeps 25 ms of real time so background threads can progress, about five seconds of
	 * real waiting before failing with "timed out". An exception thrown by the condition ends the
	 * wait at once.
	 */
	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (done.call())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private HomeActivity home() {
		// setup() takes the activity through create, start, resume and visible; both the
		// controller and the activity are kept in fields.
		homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
		return home = homeCtl.get();
	}

	/** The activity that the given one has just started, its extras copied as a device does. */
	private static <T extends Activity> T start(Activity from, Class<T> cls) {
		// Consumes the oldest launch not read yet, so two start calls on the same screen return
		// its launches in order; with no launch, i is null and this line fails.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Writing the intent to a Parcel and reading it back gives the new activity serialized
		// copies of the extras instead of the sender's objects, so extras that can't be parcelled
		// fail here.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		i = Intent.CREATOR.createFromParcel(p);
		// The unparcelled extras hold the app's own classes; without the app's class loader they
		// could not be read back.
		i.setExtrasClassLoader(CardDesign.class.getClassLoader());
		p.recycle();
		// windowFocusChanged(true) delivers the focus callback that setup() alone does not send,
		// so code run on window focus also runs; the idle then runs what the callbacks posted.
		T a = Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true).get();
		idle();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** The text field of the nth row of a list of rows of the card-data screen. */
	private static EditText row(Activity a, int list, int n) {
		// Each row is a ViewGroup whose child 0 is the EditText; its child 1 is the row's button,
		// which addRow taps.
		return (EditText) ((ViewGroup) ((ViewGroup) a.findViewById(list)).getChildAt(n)).getChildAt(0);
	}

	/** Taps the "+" of the first row of a list of rows, then types in the row that it adds. */
	private static void addRow(Activity a, int list, String text) {
		((ViewGroup) ((ViewGroup) a.findViewById(list)).getChildAt(0)).getChildAt(1).performClick();
		// Assumes the tap inserts the new row at index 1, right after the first, so row(…, 1)
		// reaches its text field.
		row(a, list, 1).setText(text);
	}

	/**
	 * Reads every stored personal card with open, getAll and close under the DAO singleton's
	 * monitor, so the three steps can't interleave with other code synchronized on the same
	 * instance.
	 */
	private ArrayList<PersonalCard> myCards() {
		DAOPersonalCard dao = DAOPersonalCard.getInstance(c);
		synchronized (dao) {
			dao.open();
			ArrayList<PersonalCard> res = dao.getAll();
			dao.close();
			return res;
		}
	}

	/**
	 * Same locking as myCards; returns the design stored for that card.
	 */
	private CardDesign design(PersonalCard card) {
		DAOCardDesign dao = DAOCardDesign.getInstance(c);
		synchronized (dao) {
			dao.open();
			CardDesign res = dao.getCardDesignOfCard(card);
			dao.close();
			return res;
		}
	}

	/** The centre pixel of my card shown on the home. */
	private int shownCard() {
		// Child 0 of the pager is taken as the page on screen; the cast fails if its drawable is
		// not a BitmapDrawable yet.
		ViewPager vp = (ViewPager) home.findViewById(R.id.vpHomeMyCards);
		ImageView iv = (ImageView) vp.getChildAt(0);
		Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// For a 200×100 bitmap the pixel at (100, 50) is read; the ARGB int is compared with fixed
		// values in the tests.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Takes that picture with the camera app. */
	private void shoot(Activity a, int button, Bitmap shot) {
		// A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report an
		// app for the capture intent, so the screen finds one to launch.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(a, button);
		// Answers the launched capture intent with RESULT_OK and the bitmap in the "data" extra,
		// the form a camera returns when no output URI is given; the click must have launched an
		// activity.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", shot));
		idle();
	}

	/** The icon that the grid of social networks shows at that place. */
	private static int icon(GridView gv, int n) {
		// Builds the view for position n without a recycled view and returns the resource its
		// drawable was made from, so tests can tell the coloured icons from the grey ones.
		return shadowOf(((ImageView) gv.getAdapter().getView(n, null, gv)).getDrawable()).getCreatedFromResId();
	}

	/** Delivers the result that a finished activity set to the one that started it. */
	private static void returnTo(Activity to, Activity from) {
		// The result code and intent are set by the screen before it finishes; the assert catches
		// a screen that didn't close.
		assertTrue(from.isFinishing());
		Intent res = shadowOf(from).getResultIntent();
		// from.getIntent() identifies the request that started the screen; Robolectric matches it
		// to the request code recorded by startActivityForResult, then calls onActivityResult of
		// to.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), res);
		idle();
	}

	/** From the home's menu to the front editor of the "blue" template. */
	private CardDesignFrontActivity designer() throws Exception {
		home();
		// Polls the database until template 2 is stored; the chooser is opened only after that.
		until(() -> {
			DAOCardDesign d = DAOCardDesign.getInstance(c);
			synchronized (d) {
				d.open();
				return d.existsTemplate(2);
			}
		});
		shadowOf(home).clickMenuItem(R.id.action_create_card);
		ChooseTemplateActivity chooser = start(home, ChooseTemplateActivity.class);
		ViewPager vp = (ViewPager) chooser.findViewById(R.id.vpChooseTemplates);
		// Of the pager's laid-out pages, the one whose left edge is 0 is the page shown; clicking
		// its front image picks that template.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == 0)
				vp.getChildAt(i).findViewById(R.id.ivTemplateFront).performClick();
		return start(chooser, CardDesignFrontActivity.class);
	}

	/** Validates the front, the back and the preview: the new card's data screen. */
	private static EditCardDataActivity toData(CardDesignFrontActivity front) {
		// The back screen reuses the front's validate button id, so the same id takes the flow
		// from back to preview.
		click(front, R.id.btnCardDesignValidateFront);
		CardDesignBackActivity back = start(front, CardDesignBackActivity.class);
		click(back, R.id.btnCardDesignValidateFront);
		CardPreviewActivity preview = start(back, CardPreviewActivity.class);
		click(preview, R.id.btnCardPreviewValidate);
		return start(preview, EditCardDataActivity.class);
	}

	/** Anna's card, as this device got it from the server before, with its design and its images. */
	private void myCard() throws Exception {
		// Fetched from the server and parsed, so the local card matches the server's copy; custom
		// and private values are then set locally.
		PersonalCard card = JSONParser.parsePersCard(CardAPI.getCard("a1b2c3d4"));
		// singletonMap is immutable; the HashMap copies let the code under test change these maps.
		card.setCustomValues(new HashMap<String, String>(Collections.singletonMap("Hobby", "Chess")));
		card.setPrivateValues(new HashMap<String, String>(Collections.singletonMap("Badge", "42")));
		DAOPersonalCard dao = DAOPersonalCard.getInstance(c);
		dao.open();
		dao.create(card);
		DAOCardDesign.getInstance(c).open();
		// The parsed card has no database id; reading it back after create gives the id the design
		// row is linked to.
		DAOCardDesign.getInstance(c).create(card.getCardDesign(), dao.get(card).getIdDB(), "Card");
		// Files.copy without REPLACE_EXISTING throws if the target exists, so myCard can run only
		// once per test; the images go under the UID-based names from which the home shows the
		// card.
		Files.copy(Paths.get("stubs/server/blue_front.png"), c.getFileStreamPath("a1b2c3d4_front.jpg").toPath());
		Files.copy(Paths.get("stubs/server/blue_back.png"), c.getFileStreamPath("a1b2c3d4_back.jpg").toPath());
	}

	/** My card's data screen, opened from the home. */
	private EditCardDataActivity editData() throws Exception {
		// Stored before home() so the home finds the card when it is created.
		myCard();
		home();
		click(home, R.id.btnHomeEditCardData);
		return start(home, EditCardDataActivity.class);
	}

	/** Saves the card's data and waits for the screen to close: my card as stored then. */
	private PersonalCard save(EditCardDataActivity data) throws Exception {
		// Saving reaches the server off the main thread, so the screen finishing marks the end;
		// get(0) is the first stored card, which is the edited one only while that holds.
		click(data, R.id.btnEditCardValidate);
		until(() -> data.isFinishing());
		return myCards().get(0);
	}

	private static void online(boolean on) {
		// The application context's connectivity, which the app reads: a null active network means
		// offline, a connected Wi-Fi NetworkInfo means online.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	// ---- jobs ----

	@Test
	public void saveANewCardFromThePreviewAndItShowsAmongMyCards() throws Exception {
		// The "blue" template: a name, the e-mail, phone and web site and a picture from the camera
		// on the front; a picture on the back, seen in the preview, then the picture deleted.
		CardDesignFrontActivity front = designer();
		// No personal card is stored yet, so the home hides its own-card area; the end of the test
		// sees it shown.
		assertEquals(View.GONE, home.findViewById(R.id.llHomeMyCards).getVisibility());
		// Opens the text panel: child 0 of the inputs holds first and last name, children 3 to 5
		// take e-mail, phone and web site, and children 1 and 2 stay empty.
		click(front, R.id.tvCardDesginMenuAddText);
		ViewGroup inputs = (ViewGroup) front.findViewById(R.id.llCardDesignTextInputs);
		((EditText) inputs.getChildAt(0).findViewById(R.id.etCardDesignTextInput)).setText("Zoe");
		((EditText) inputs.getChildAt(0).findViewById(R.id.etCardDesignTextInput2)).setText("Kim");
		String[] texts = { "zoe@kim.example", "+33 6 98 76 54 32", "www.kim.example" };
		for (int i = 0; i < 3; i++)
			((EditText) inputs.getChildAt(3 + i).findViewById(R.id.etCardDesignTextInput)).setText(texts[i]);
		// Back leaves the panel; the activity itself stays, as the next clicks on it show.
		front.onBackPressed();
		click(front, R.id.tvCardDesginMenuAddPic);
		// An empty 200×100 ARGB_8888 bitmap; only that a picture exists matters here.
		shoot(front, R.id.tvCardDesignPicTake, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		front.onBackPressed();
		click(front, R.id.btnCardDesignValidateFront);
		CardDesignBackActivity back = start(front, CardDesignBackActivity.class);
		click(back, R.id.tvCardDesginMenuAddPic);
		shoot(back, R.id.tvCardDesignPicTake, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		back.onBackPressed();
		click(back, R.id.btnCardDesignValidateFront);
		CardPreviewActivity preview = start(back, CardPreviewActivity.class);
		// Back from the preview returns to the same back screen, whose picture is then deleted, so
		// the second preview and the saved design have no back picture.
		preview.onBackPressed();
		click(back, R.id.tvCardDesginMenuAddPic);
		click(back, R.id.btnCardDesignDeletePic);
		back.onBackPressed();
		click(back, R.id.btnCardDesignValidateFront);
		preview = start(back, CardPreviewActivity.class);
		click(preview, R.id.btnCardPreviewValidate);
		EditCardDataActivity data = start(preview, EditCardDataActivity.class);

		// What the design places on the card is read-only here.
		assertEquals("Zoe", field(data, R.id.etEditCardFirstName).getText().toString());
		assertEquals("zoe@kim.example", row(data, R.id.llEditCardEmail, 0).getText().toString());
		for (int id : new int[] { R.id.etEditCardFirstName, R.id.etEditCardLastName, R.id.etEditCardJobTitle,
				R.id.etEditCardCompany, R.id.etEditCardWebSite })
			assertFalse(field(data, id).isEnabled());
		assertFalse(row(data, R.id.llEditCardPhones, 0).isEnabled());
		assertFalse(row(data, R.id.llEditCardEmail, 0).isEnabled());
		// Design-placed fields are disabled, so extra values go into added rows: row 1 becomes the
		// second phone and the second e-mail.
		addRow(data, R.id.llEditCardPhones, "+33 1 23 45 67 89");
		addRow(data, R.id.llEditCardEmail, "zoe@example.com");
		field(data, R.id.etEditCardAddress).setText("1 rue de la Paix, Paris");
		PersonalCard card = save(data);
		// A new card gets card_preview_created, while an edited card gets edit_card_data_saved.
		assertEquals(data.getString(R.string.card_preview_created), ShadowToast.getTextOfLatestToast());

		assertEquals("Zoe", card.getFirstName());
		assertEquals("+33 1 23 45 67 89", card.getSecondPhone());
		assertEquals("zoe@example.com", card.getMail2());
		assertEquals("1 rue de la Paix, Paris", card.getAddress());
		// The design's texts are copied into the card's own e-mail, mobile and web site fields,
		// and the server got the same values.
		assertEquals("zoe@kim.example +33 6 98 76 54 32 www.kim.example", card.getEmail1() + " " + card.getMobilePhone() + " " + card.getWebsite());
		JSONObject server = new JSONObject(CardAPI.getCard(card.getUID())).getJSONObject("card");
		assertEquals("zoe@kim.example +33 6 98 76 54 32 www.kim.example", server.getString("email") + " " + server.getString("mobile_phone") + " " + server.getString("website"));
		// The front picture was uploaded; the back one was deleted, so it is null.
		assertTrue(design(card).getPicFront().getUrl().startsWith(srv.baseUrl()));
		assertEquals(null, design(card).getPicBack());
		// Its images come from the server; the home shows its front as they arrive.
		until(() -> c.getFileStreamPath(card.getUID() + "_front_picture.jpg").exists() && shownCard() == 0xFF9E9E9E);
		click(home, R.id.btnHomeFlipCard);
		until(() -> shownCard() == 0xFF5A6E82);
		// The home built by designer() now shows the own-card area.
		assertEquals(View.VISIBLE, home.findViewById(R.id.llHomeMyCards).getVisibility());
	}

	@Test
	public void myCardsOnTheHomeTurnOverAndOpenTheEditingOfTheirDataAndDesign() throws Exception {
		// With the stored card and its two images, the home shows the front's centre pixel, and
		// after the flip the back's.
		myCard();
		home();
		assertEquals(0xFF1E4FA3, shownCard());
		click(home, R.id.btnHomeFlipCard);
		assertEquals(0xFFA9C4EB, shownCard());

		// Both edit buttons launch from the same home; each start call reads the next launch in
		// order.
		click(home, R.id.btnHomeEditCardDesign);
		CardDesignFrontActivity front = start(home, CardDesignFrontActivity.class);
		// create false means an existing card is edited: the screen gets the stored card and its
		// design, whose first front area holds the full name.
		assertFalse(front.create);
		assertEquals("a1b2c3d4", front.card.getUID());
		assertEquals("Anna Martin", front.cardDesign.getAreasFront().get(0).getData());
		click(home, R.id.btnHomeEditCardData);
		EditCardDataActivity data = start(home, EditCardDataActivity.class);
		assertEquals("Anna", field(data, R.id.etEditCardFirstName).getText().toString());
		// The first name is placed by the design, so it can't be edited here.
		assertFalse(field(data, R.id.etEditCardFirstName).isEnabled());
	}

	@Test
	public void editMyCardsDataOnlineAfterTheServerRefusedIt() throws Exception {
		// The card comes with one visible custom value and one private value, so the custom list
		// has two rows.
		EditCardDataActivity data = editData();
		field(data, R.id.etEditCardAddress).setText("3 quai Est, Lyon");
		// An e-mail without @, so the first validation fails.
		addRow(data, R.id.llEditCardEmail, "anna.at.example");
		// The custom fields, the visible ones first, each with its "visible" box
		ViewGroup custom = (ViewGroup) data.findViewById(R.id.llEditCardCustomValues);
		// Rows of the custom list are pairs of EditText and "visible" CheckBox: children 0 and 1
		// for Hobby, children 2 and 3 for the private value, whose box is unchecked.
		assertEquals("Hobby", ((EditText) custom.getChildAt(0)).getHint().toString());
		assertFalse(((CheckBox) custom.getChildAt(3)).isChecked());
		((EditText) custom.getChildAt(0)).setText("Go");
		((CheckBox) custom.getChildAt(1)).setChecked(false);
		// Validation refuses the bad e-mail before anything is sent, and the toast says so.
		click(data, R.id.btnEditCardValidate);
		until(() -> data.getString(R.string.error_invalid_email).equals(ShadowToast.getTextOfLatestToast()));
		// An expired token makes the server refuse the update; the app asks to sign in again and
		// keeps the screen open with the typed data.
		UserSession.oauthToken = "expired";
		row(data, R.id.llEditCardEmail, 1).setText("anna.martin@example.com");
		click(data, R.id.btnEditCardValidate);
		until(() -> data.getString(R.string.pls_reconnect).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(data.isFinishing());

		// With a valid token restored, the same screen saves all pending edits.
		UserSession.oauthToken = "anna-token";
		PersonalCard card = save(data);
		assertEquals(data.getString(R.string.edit_card_data_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("3 quai Est, Lyon", card.getAddress());
		assertEquals("anna.martin@example.com", card.getMail2());
		// Unticking "visible" moved Hobby with its new value into the private values beside the
		// other one: the sorted values read [42, Go], and no custom value is left.
		assertEquals("[42, Go]", new TreeSet<String>(card.getPrivateValues().values()).toString());
		assertTrue(card.getCustomValues().isEmpty());
		JSONObject server = new JSONObject(CardAPI.getCard("a1b2c3d4")).getJSONObject("card");
		assertEquals("3 quai Est, Lyon", server.getString("address"));
		// The server stores the now private value under private_field_values.
		assertEquals("Go", server.getJSONObject("private_field_values").getString("Hobby"));
	}

	@Test
	public void newCardsSavedOfflineAreSentByTheSyncEachWithItsOwnData() throws Exception {
		// A new card from the template, saved with the network off.
		EditCardDataActivity data = toData(designer());
		online(false);
		field(data, R.id.etEditCardAddress).setText("2 rue Neuve, Lille");
		PersonalCard card = save(data);
		assertEquals(data.getString(R.string.edit_card_data_saved_need_sync), ShadowToast.getTextOfLatestToast());
		// getUpdated flags a card not yet sent; with no UID yet, the front image is stored under
		// the database id.
		assertTrue(card.getUpdated());
		assertTrue(c.getFileStreamPath(card.getIdDB() + "_front.png").exists());
		assertEquals("#1E4FA3", design(card).getBackgroundColorFront());
		// designer() calls home() again, so home and homeCtl now refer to a second home.
		data = toData(designer());
		field(data, R.id.etEditCardAddress).setText("5 rue Haute, Nice");
		save(data);

		// Back online, a card not yet synced is still edited on the phone alone.
		online(true);
		// The pause and resume cycle runs the home's resume code with the network back.
		homeCtl.pause().resume();
		click(home, R.id.btnHomeEditCardData);
		data = start(home, EditCardDataActivity.class);
		// The edit button opened the first card saved.
		assertEquals("2 rue Neuve, Lille", field(data, R.id.etEditCardAddress).getText().toString());
		field(data, R.id.etEditCardAddress).setText("3 rue Basse, Lyon");
		save(data);
		// Though online, a card without UID is saved locally and still needs a sync.
		assertEquals(data.getString(R.string.edit_card_data_saved_need_sync), ShadowToast.getTextOfLatestToast());
		shadowOf(home).clickMenuItem(R.id.action_sync);
		// The sync sends both cards in the background; it is done when neither is flagged updated.
		until(() -> !myCards().get(0).getUpdated() && !myCards().get(1).getUpdated());
		TreeSet<String> addresses = new TreeSet<String>();
		for (PersonalCard mine : myCards()) {
			addresses.add(new JSONObject(CardAPI.getCard(mine.getUID())).getJSONObject("card").getString("address"));
			assertEquals("#1E4FA3", design(mine).getBackgroundColorFront());
		}
		// Each card reached the server with its own address, the edited first one and the second,
		// and each design kept its front colour.
		assertEquals("[3 rue Basse, Lyon, 5 rue Haute, Nice]", addresses.toString());
	}

	@Test
	public void aProfilePictureFromTheCameraTurnedAndUploadedWithANewCard() throws Exception {
		// The picture screen opens with the default picture.
		EditCardDataActivity data = toData(designer());
		click(data, R.id.tvEditCardPic);
		EditCardPictureActivity pic = start(data, EditCardPictureActivity.class);
		ImageView iv = (ImageView) pic.findViewById(R.id.ivEditCardPic);
		assertEquals(R.drawable.default_picture, shadowOf(iv.getDrawable()).getCreatedFromResId());
		// Red on the left, blue on the right; "rotate left" turns a quarter counter-clockwise: blue on top.
		Bitmap shot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The shot is 200×100 with red over x 0–99 and blue over x 100–199; a quarter turn
		// counter-clockwise moves the right side to the top, giving 100×200 with blue above and
		// red below.
		shot.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(shot).drawRect(0, 0, 100, 100, red);
		// Taken from the picture screen; its rotate button then turns it left.
		shoot(pic, R.id.tvEditCardPicTake, shot);
		click(pic, R.id.ivEditCardRotateLeft);
		pic.onBackPressed();
		returnTo(data, pic);
		// The new card has no UID yet: the picture kept is "tmp_".
		Bitmap kept = picture("tmp_");
		assertEquals(Color.BLUE, kept.getPixel(kept.getWidth() / 2, 5));
		assertEquals(Color.RED, kept.getPixel(kept.getWidth() / 2, kept.getHeight() - 5));

		// Saving uploads the picture and removes tmp_; the picture later appears under the card's
		// UID, so that file is polled for.
		PersonalCard card = save(data);
		assertTrue(new JSONObject(CardAPI.getCard(card.getUID())).getJSONObject("card").getString("profile_picture_url").startsWith(srv.baseUrl()));
		assertFalse(c.getFileStreamPath("tmp_").exists());
		until(() -> c.getFileStreamPath(card.getUID()).exists());
		Bitmap got = picture(card.getUID());
		assertEquals(Color.BLUE, got.getPixel(got.getWidth() / 2, 5));
	}

	private Bitmap picture(String file) throws Exception {
		// Reads the whole file and decodes it; decodeByteArray returns null for bytes that aren't
		// an image.
		byte[] b = Files.readAllBytes(c.getFileStreamPath(file).toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** Picks a document of that size in the system picker, whose provider tells the name or the size asked. */
	private static void pickDocument(EditCardDocumentActivity doc, final String name, final int size) {
		// A content URI whose last segment is the file name, answered by the shadow content
		// resolver.
		Uri uri = Uri.parse("content://docs/" + name);
		shadowOf(doc.getContentResolver()).setCursor(uri, new BaseCursor() {
			// Set from the first projected column of each query; getString then gives the size for
			// OpenableColumns.SIZE and the name for any other column.
			String column;

			@Override
			public void setQuery(Uri u, String[] projection, String selection, String[] args, String order) {
				column = projection[0];
			}

			@Override
			public boolean moveToFirst() {
				// One row that is never null, so both the name and the size are read.
				return true;
			}

			@Override
			public boolean isNull(int i) {
				return false;
			}

			@Override
			public String getString(int i) {
				return column.equals(OpenableColumns.SIZE) ? String.valueOf(size) : name;
			}

			@Override
			public void close() {
			}
		});
		// The document's bytes are size zeros, so the copy and the upload have exactly that
		// length.
		shadowOf(doc.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
		click(doc, R.id.btnEditCardDocBrowse);
		Intent picker = shadowOf(doc).getNextStartedActivity();
		// The browse button must ask the system picker for PDF files only.
		assertEquals("application/pdf", picker.getType());
		shadowOf(doc).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	@Test
	public void attachAPdfToMyCardButNotOneOverTheLimit() throws Exception {
		EditCardDataActivity data = editData();
		click(data, R.id.tvEditCardDoc);
		EditCardDocumentActivity doc = start(data, EditCardDocumentActivity.class);
		// 1000001 bytes are refused with a toast and no name is shown; 2000 bytes pass below.
		pickDocument(doc, "big.pdf", 1000001);
		assertEquals(doc.getString(R.string.edit_card_data_doc_too_big), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, doc.findViewById(R.id.tvEditCardDocName).getVisibility());
		// A copy that can't be written: a folder of that name takes its place.
		new File(c.getFilesDir(), "notes.pdf").mkdirs();
		pickDocument(doc, "notes.pdf", 2000);
		assertEquals(doc.getString(R.string.edit_card_data_doc_not_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, doc.findViewById(R.id.tvEditCardDocName).getVisibility());
		// A writable name: the copy works and its name is shown.
		pickDocument(doc, "cv.pdf", 2000);
		assertEquals("cv.pdf", ((TextView) doc.findViewById(R.id.tvEditCardDocName)).getText().toString());
		doc.onBackPressed();
		returnTo(data, doc);

		PersonalCard card = save(data);
		// Saving uploads the document; reading its URL back gives the 2000 bytes picked.
		assertTrue(card.getMedium().getUrl().startsWith(srv.baseUrl()));
		assertEquals(2000, new URL(card.getMedium().getUrl()).openStream().readAllBytes().length);
	}

	@Test
	public void connectMyCardsSocialNetworksAndSaveThem() throws Exception {
		EditCardDataActivity data = editData();
		click(data, R.id.tvEditCardSocialNetworks);
		EditCardSocialNetworksActivity networks = start(data, EditCardSocialNetworksActivity.class);
		GridView gv = (GridView) networks.findViewById(R.id.gvSocialNetworks);
		// populateItems lays out the grid's children, so getChildAt returns them.
		shadowOf(gv).populateItems();
		// Network 0 is tapped without waiting for a dialog; it shows as connected at the end.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		for (final int n : new int[] { 1, 2 }) {
			gv.performItemClick(gv.getChildAt(n), n, n);
			// Networks 1 and 2 each open a dialog with a web view that shows after background
			// work, hence the wait; both use the same layout id.
			until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			// The service's page answers with the app's callback and its verifier.
			WebView wv = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wvLinkedin);
			// Passing the last loaded URL to the web view client plays the service's redirect back
			// to the app, which takes the verifier from it and closes the dialog.
			shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, shadowOf(wv).getLastLoadedUrl());
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		// Network 3 asks for a name in a dialog with a text field and a button.
		gv.performItemClick(gv.getChildAt(3), 3, 3);
		Dialog skype = ShadowDialog.getLatestDialog();
		((EditText) skype.findViewById(R.id.etSkypeDialog)).setText("anna.martin");
		skype.findViewById(R.id.btnSkypeDialog).performClick();
		// Connected networks show coloured icons; all four must be lit before going on.
		until(() -> icon(gv, 0) == R.drawable.icon_fb && icon(gv, 1) == R.drawable.icon_linkedin
				&& icon(gv, 2) == R.drawable.icon_twitter && icon(gv, 3) == R.drawable.icon_skype);
		// Tapping a connected network disconnects it: its icon turns grey.
		gv.performItemClick(gv.getChildAt(2), 2, 2);
		assertEquals(R.drawable.icon_twitter_grey, icon(gv, 2));
		networks.onBackPressed();
		returnTo(data, networks);

		PersonalCard card = save(data);
		// Saved values: network 0's uid, network 1's profile URL, an empty value for the
		// disconnected network 2 and the typed name for network 3.
		assertEquals("10000", card.getFacebookUid());
		assertTrue(card.isFacebook());
		assertEquals("https://linkedin.example/in/test-user", card.getLinkedinProfileUrl());
		assertTrue(card.isLinkedin());
		assertEquals("", card.getTwitter());
		assertEquals("anna.martin", card.getSkype());
	}
}
