/*
 * Tests the card-design flow under Robolectric, from the template sync through the preview and the
 * card-data screen. HomeActivity first syncs templates from a stub server into the local database.
 * The chooser then pages through them, and the front editor, back editor, preview and card-data
 * screens are each started from the intent the previous screen recorded. Every screen is rebuilt
 * from a parcelled copy of that intent, and results travel back the same way, so the tests see the
 * copies a real activity would receive. The stub server and the system properties that redirect
 * its data are shared state, set up before each test and cleared after it. Several steps poll the
 * database or the files directory, because the sync and the image saving finish only after the
 * call that starts them has returned.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;

import server.StubServer;
import me.solveto.app.R;

import solveto.Fixtures;
import solveto.db.Area;
import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.DAOTemplate;
import solveto.db.Template;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.TextAreaView;
import solveto.font.FontWeight;

@RunWith(RobolectricTestRunner.class)
public class CardDesignTest {
	/**
	 * Started before each test. A test that changes the server's data stops it and assigns a new
	 * one, so tearDown always stops whichever server is current.
	 */
	private StubServer srv;
	/**
	 * Application context from Fixtures.reset, used for the DAOs and for paths in the app's files
	 * directory.
	 */
	private Context c;
	/**
	 * Set by syncTemplates and later used by chooser() to tap the create-card menu item.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		c = Fixtures.reset(true);
		srv = Fixtures.server();
	}

	@After
	public void tearDown() {
		srv.stop();
		// Clearing the properties lets the next test's server read the default stub data and the
		// default photo source again.
		System.clearProperty("stub.server.data");
		System.clearProperty("stub.facebook.photos");
	}

	/** Starts the home, which syncs the templates, and waits for n of them with their designs. */
	private ArrayList<Template> syncTemplates(int n) throws Exception {
		home = Robolectric.setupActivity(HomeActivity.class);
		ArrayList<Template> res = new ArrayList<Template>();
		// Polls at most 100 times, 100 ms apart (about 10 s), until there are at least n templates
		// and the n-th one has its design. The size check comes first, so res.get(n - 1) is never
		// read on a short list. For example, with n = 2 and one template read so far, the loop
		// keeps waiting. If time runs out, whatever was read is returned and the caller's
		// assertions fail.
		for (int i = 0; i < 100 && (res.size() < n || res.get(n - 1).getCardDesign() == null); i++) {
			Thread.sleep(100);
			res = templates();
		}
		// Runs the tasks the sync posted back to the main looper before the caller looks at the
		// screens.
		shadowOf(Looper.getMainLooper()).idle();
		return res;
	}

	private ArrayList<Template> templates() {
		DAOTemplate dao = DAOTemplate.getInstance(c);
		DAOCardDesign daoDesign = DAOCardDesign.getInstance(c);
		// Holds the DAO singleton's monitor for the whole read, so it cannot interleave with any
		// other code that locks the same instance.
		synchronized (dao) {
			dao.open();
			ArrayList<Template> res = dao.getAll();
			for (Template t : res) {
				daoDesign.open();
				t.setCardDesign(daoDesign.getCardDesignOfTemplate(t));
			}
			return res;
		}
	}

	@Test
	public void templatesAreSyncedAtStartWithTheirDesignsAndImages() throws Exception {
		// Stores an older "blue" template with server id 1 and a black front beforehand, so the
		// sync has to replace it with the server's newer copy rather than add a duplicate.
		Template old = new Template();
		old.setName("blue");
		old.setServerID(1);
		old.setUpdatedAt("2014-12-01T09:00:00.000Z");
		CardDesign oldDesign = new CardDesign();
		oldDesign.setBackgroundColorFront("#000000");
		DAOTemplate dao = DAOTemplate.getInstance(c);
		dao.open();
		dao.create(old);
		DAOCardDesign.getInstance(c).open();
		DAOCardDesign.getInstance(c).create(oldDesign, dao.get(old).getID(), "Template");

		ArrayList<Template> res = syncTemplates(2);

		assertEquals(2, res.size());
		// The values come from the stub server's data. blue's updatedAt shows that the stored row
		// was overwritten, not kept.
		assertEquals("2015-01-10T09:00:00.000Z", res.get(0).getUpdatedAt());
		assertEquals("#1E4FA3", res.get(0).getCardDesign().getBackgroundColorFront());
		assertEquals(6, res.get(0).getCardDesign().getAreas().size());
		assertEquals("cool", res.get(1).getName());
		assertEquals("#F2D16B", res.get(1).getCardDesign().getBackgroundColorBack());
		// Each template's two images are saved in the app's files directory as <name>_front.jpg
		// and <name>_back.jpg, and each file must be non-empty.
		for (String f : new String[] { "blue_front.jpg", "blue_back.jpg", "cool_front.jpg", "cool_back.jpg" })
			assertTrue(f, c.getFileStreamPath(f).length() > 0);
	}

	@Test
	public void aTemplateWithoutImagesDoesNotStopTheSync() throws Exception {
		// Works on a temporary copy of the stub data, so editing data.json leaves the shared
		// stubs/server files unchanged for the other tests.
		File dir = Files.createTempDirectory("stub").toFile();
		for (File f : new File("stubs/server").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
		// The first template's design is reused as the design of all three templates added below.
		JSONObject design = data.getJSONArray("templates").getJSONObject(0).getJSONObject("card_design");
		// "offline" has an image that can't be reached, "nostalgia" no image address, "logo_left"
		// one that the server doesn't have.
		data.getJSONArray("templates").put(0, new JSONObject().put("id", 5).put("name", "offline")
				.put("updated_at", "2015-03-01T09:00:00.000Z").put("image_front", "http://127.0.0.1:9/a.png")
				.put("card_design", design));
		// put(0, ...) above replaced the first stub template. The list is now "offline", the
		// stub's second template ("cool"), and the two appended here.
		data.getJSONArray("templates").put(new JSONObject().put("id", 3).put("name", "nostalgia")
				.put("updated_at", "2015-03-01T09:00:00.000Z").put("card_design", design));
		data.getJSONArray("templates").put(new JSONObject().put("id", 4).put("name", "logo_left")
				.put("updated_at", "2015-03-01T09:00:00.000Z").put("image_front", "gone.png")
				.put("image_back", "gone.png").put("card_design", design));
		Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
		// The server reads its data directory from the property when it starts, so it is stopped
		// and started again after the property changes.
		srv.stop();
		System.setProperty("stub.server.data", dir.getPath());
		srv = Fixtures.server();

		// Waits for three templates, which are "cool", "nostalgia" and "logo_left" once "offline"
		// is left out.
		ArrayList<Template> res = syncTemplates(3);

		assertEquals(3, res.size());
		// "offline" isn't saved, so the next sync asks for it again.
		assertEquals("cool", res.get(0).getName());
		assertEquals("nostalgia", res.get(1).getName());
		assertEquals("logo_left", res.get(2).getName());
		// "logo_left" is still stored with its design, although neither of its images could be
		// fetched.
		assertTrue(res.get(2).getCardDesign() != null);
		assertTrue(!c.getFileStreamPath("nostalgia_front.jpg").exists() && !c.getFileStreamPath("logo_left_front.jpg").exists());
		assertTrue(c.getFileStreamPath("cool_front.jpg").exists());
	}

	/** The activity that the given one has just started, as a user reaches it. */
	private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
		// If the activity started nothing, i is null and the next line throws.
		// windowFocusChanged(true) hands the new activity window focus after setup, as a user
		// reaching it would give it.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, parcelled(i)).setup().windowFocusChanged(true);
	}

	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		return start(from, cls).get();
	}

	/** An intent as another activity gets it: its extras are copies. */
	private static Intent parcelled(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// After writing, the parcel's position is at the end of the data. It must be rewound to 0
		// before reading, or createFromParcel would read nothing.
		p.setDataPosition(0);
		Intent res = Intent.CREATOR.createFromParcel(p);
		// The extras are unparcelled later with this loader. It has to see the app's classes, or a
		// serialized CardDesign extra could not be read back.
		res.setExtrasClassLoader(CardDesign.class.getClassLoader());
		// The intent has been rebuilt by now, so the parcel can go back to its pool.
		p.recycle();
		return res;
	}

	/** Delivers the result that a finished activity set to the one that started it. */
	private static void returnTo(Activity to, Activity from) {
		// A result exists only once the activity has finished. Asserting this first catches a
		// screen that never called finish.
		assertTrue(from.isFinishing());
		Intent res = shadowOf(from).getResultIntent();
		// Mimics the framework: the request intent is the one that started the activity, and a
		// missing result intent is passed on as null.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), res == null ? null : parcelled(res));
		idle();
	}

	private static void idle() {
		// idleFor also runs tasks posted with delays of up to a second, which a plain idle() would
		// leave in the queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ChooseTemplateActivity chooser() throws Exception {
		syncTemplates(2);
		shadowOf(home).clickMenuItem(R.id.action_create_card);
		ChooseTemplateActivity chooser = started(home, ChooseTemplateActivity.class);
		idle();
		return chooser;
	}

	@Test
	public void chooseATemplateInThePagerOrDesignFromScratch() throws Exception {
		ChooseTemplateActivity chooser = chooser();
		// Expected state on the first page: the counter reads 1/2, the name is "blue" and the
		// previous arrow is hidden.
		assertEquals("1/2", text(chooser, R.id.tvChooseTemplateCount));
		assertEquals("blue", text(chooser, R.id.tvChooseTemplateName));
		assertEquals(View.GONE, chooser.findViewById(R.id.ivChooseTemplatePreviousArrow).getVisibility());
		ViewPager vp = (ViewPager) chooser.findViewById(R.id.vpChooseTemplates);
		chooser.findViewById(R.id.ivChooseTemplateNextArrow).performClick();
		// The pager scrolls as frames are drawn.
		for (int i = 0; i < 20; i++) {
			// Each 50 ms step runs the queued frame callbacks, and computeScroll advances the
			// scroller. Twenty steps cover one second of the page animation.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			vp.computeScroll();
		}
		assertEquals("2/2", text(chooser, R.id.tvChooseTemplateCount));
		assertEquals("cool", text(chooser, R.id.tvChooseTemplateName));
		assertEquals(View.GONE, chooser.findViewById(R.id.ivChooseTemplateNextArrow).getVisibility());

		View page = null;
		// The page being shown is the child whose left edge equals the pager's scroll offset. If
		// no child matches, page stays null and the next line throws.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				page = vp.getChildAt(i);
		View front = page.findViewById(R.id.ivTemplateFront), back = page.findViewById(R.id.ivTemplateBack);
		// The first tap on the back turns the card, a tap on the face shown opens the editor.
		back.performClick();
		// The tap on the back must not start any activity.
		assertEquals(null, shadowOf(chooser).getNextStartedActivity());
		front.performClick();
		front.performClick();
		CardDesignFrontActivity editor = started(chooser, CardDesignFrontActivity.class);
		CardDesign design = (CardDesign) editor.getIntent().getSerializableExtra("card_design");
		// The editor receives the chosen template's design as the "card_design" extra. Here that
		// is "cool", with template id 2 and its front image.
		assertEquals("cool_front.jpg", design.getBackgroundFrontImage());
		assertEquals(Integer.valueOf(2), design.getTemplateID());
		assertEquals(5, ((ViewGroup) editor.findViewById(R.id.flCardDesignFrontEditor)).getChildCount());

		chooser.findViewById(R.id.btnChooseTemplateFree).performClick();
		editor = started(chooser, CardDesignFrontActivity.class);
		// The free-design button starts the same editor with no design and with the "create" flag
		// set.
		assertEquals(null, editor.getIntent().getSerializableExtra("card_design"));
		assertTrue(editor.getIntent().getBooleanExtra("create", false));
	}

	/** The front editor of the template on the chooser's first page. */
	private ActivityController<CardDesignFrontActivity> frontEditor() throws Exception {
		ChooseTemplateActivity chooser = chooser();
		ViewPager vp = (ViewPager) chooser.findViewById(R.id.vpChooseTemplates);
		// The first page is the child whose left edge is at 0, which is "blue", the first synced
		// template.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == 0)
				vp.getChildAt(i).findViewById(R.id.ivTemplateFront).performClick();
		return start(chooser, CardDesignFrontActivity.class);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void pick(Activity a, int position) {
		GridView gv = (GridView) a.findViewById(R.id.gvColorPicker);
		// populateItems makes the grid create its item views, so getChildAt(position) is not null.
		// The click passes the position as the item id too.
		shadowOf(gv).populateItems();
		gv.performItemClick(gv.getChildAt(position), position, position);
	}

	private static void type(Activity a, int input, int id, String text) {
		// Each row of this list edits one text area. The input index picks the row, and the id
		// picks the field within it.
		ViewGroup inputs = (ViewGroup) a.findViewById(R.id.llCardDesignTextInputs);
		((EditText) inputs.getChildAt(input).findViewById(id)).setText(text);
	}

	@Test
	public void designTheTextsOfTheFront() throws Exception {
		ActivityController<CardDesignFrontActivity> ctl = frontEditor();
		CardDesignFrontActivity front = ctl.get();
		click(front, R.id.tvCardDesginMenuAddText);
		ViewGroup inputs = (ViewGroup) front.findViewById(R.id.llCardDesignTextInputs);
		// Six inputs, one for each text area of "blue"'s design.
		assertEquals(6, inputs.getChildCount());
		type(front, 0, R.id.etCardDesignTextInput, "Anna");
		type(front, 0, R.id.etCardDesignTextInput2, "Martin");
		// The two fields of the first row are joined with a space, into both the view's text and
		// the area's data.
		assertEquals("Anna Martin", front.flEditor.getTextAreaViews().get(0).getText().toString());
		assertEquals("Anna Martin", front.cardDesign.getAreasFront().get(0).getData());

		type(front, 1, R.id.etCardDesignTextInput, "Engineer");
		View input = inputs.getChildAt(1);
		input.findViewById(R.id.btnCardDesignTextOpt).performClick();
		// Idling lets the options panel finish showing before its spinners are set.
		idle();
		((Spinner) input.findViewById(R.id.spCardDesignTextFont)).setSelection(2);
		((Spinner) input.findViewById(R.id.spCardDesignTextFontSize)).setSelection(6);
		idle();
		input.findViewById(R.id.ivCardDesignTextOptionsItalic).performClick();
		input.findViewById(R.id.ivCardDesignTextOptionsRight).performClick();
		Area area = front.cardDesign.getAreasFront().get(1);
		assertEquals("Engineer", area.getData());
		assertEquals("Cabin", area.getFont().getName());
		assertEquals(72, area.getSize());
		assertEquals(FontWeight.ITALIC, area.getFontWeight());
		assertEquals(Area.Align.RIGHT, area.getAlign());

		input.findViewById(R.id.vCardDesignTextOptionsColor).performClick();
		idle();
		pick(front, 6);
		assertEquals("#F44336", area.getColor());
		// The RGB fields take over from the grid colour. For example, 255, 128 and 0 become the
		// hex pairs FF, 80 and 00, giving "#FF8000". The view's text colour is the same value with
		// an opaque alpha byte: 0xFFFF8000.
		click(front, R.id.tvCardDesignBackgroundRGB);
		((EditText) front.findViewById(R.id.etCardDesginColorRed)).setText("255");
		((EditText) front.findViewById(R.id.etCardDesginColorGreen)).setText("128");
		((EditText) front.findViewById(R.id.etCardDesginColorBlue)).setText("0");
		assertEquals("#FF8000", area.getColor());
		assertEquals(0xFFFF8000, front.flEditor.getTextAreaViews().get(1).getCurrentTextColor());
		// Back closes the colour panel, and the inputs list is still there with the text typed
		// into it.
		front.onBackPressed();
		idle();
		inputs = (ViewGroup) front.findViewById(R.id.llCardDesignTextInputs);
		assertEquals(6, inputs.getChildCount());
		assertEquals("Engineer", ((EditText) inputs.getChildAt(1).findViewById(R.id.etCardDesignTextInput)).getText().toString());

		// A text typed over the card's own stays when the user leaves the app and comes back.
		front.onBackPressed();
		click(front, R.id.tvCardDesginMenuAddText);
		type(front, 1, R.id.etCardDesignTextInput, "Manager");
		// Pausing, stopping, starting and resuming the controller plays out the user leaving the
		// app and returning to it.
		ctl.pause().stop().start().resume();
		assertEquals("Manager", area.getData());
	}

	/** Drags from one point of the editor to another, through the given view. */
	private static void drag(View v, View editor, int fromX, int fromY, int toX, int toY) {
		int[] e = new int[2];
		// Touch events use screen coordinates, so the editor's screen offset is added to make
		// fromX, fromY, toX and toY relative to the editor.
		editor.getLocationOnScreen(e);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, e[0] + fromX, e[1] + fromY, 0));
		// Down, one move and up, at event times 0, 10 and 20 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, e[0] + toX, e[1] + toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, e[0] + toX, e[1] + toY, 0));
		idle();
	}

	/** Two fingers on the view, from 200 to 400 pixels apart. */
	private static void pinch(View v) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		// Pointer 0 goes down first. In step 0, pointer 1 joins with ACTION_POINTER_DOWN, its
		// index 1 shifted into the action.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 0; i <= 4; i++) {
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			// Each step moves both pointers 25 px outward. Step 0 puts them at 100 and 300, and
			// step 4 puts them at 0 and 400.
			pc[0].x = 100 - 25 * i;
			pc[1].x = 300 + 25 * i;
			pc[0].y = pc[1].y = 100;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The event has two pointers, meta and button state 0, precision 1 on both axes, and
			// device, edge flags, source and flags all 0.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture's pixels are drawn
	public void designTheBackgroundPictureAndQRCodeOfTheFront() throws Exception {
		CardDesignFrontActivity front = frontEditor().get();
		FrameLayoutEditor editor = front.flEditor;
		click(front, R.id.tvCardDesginMenuAddBackground);
		// Grid position 12 sets the front background colour.
		pick(front, 12);
		assertEquals("#03A9F4", front.cardDesign.getBackgroundColorFront());
		front.onBackPressed();

		// A background image from the user's Facebook photos
		File photos = Files.createTempDirectory("photos").toFile();
		Files.copy(new File("stubs/server/cool_front.png").toPath(), new File(photos, "a.png").toPath());
		System.setProperty("stub.facebook.photos", photos.getPath());
		click(front, R.id.tvCardDesginMenuChangeBackground);
		click(front, R.id.tvCardDesignPicSocialNetworks);
		FacebookPicturesActivity fb = started(front, FacebookPicturesActivity.class);
		GridView gv = (GridView) fb.findViewById(R.id.gvFacebookPictures);
		shadowOf(gv).populateItems();
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		returnTo(front, fb);
		// Waits up to 50 × 100 ms for the chosen photo to be saved as tmp_front_background.png,
		// idling each time so posted tasks can run.
		for (int i = 0; i < 50 && !c.getFileStreamPath("tmp_front_background.png").exists(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(c.getFileStreamPath("tmp_front_background.png").exists());
		// A background image replaces the background colour, which goes back to null.
		assertEquals(null, front.cardDesign.getBackgroundColorFront());
		front.onBackPressed();

		// A picture from the camera: dragged, pinched, turned, then deleted
		ResolveInfo camera = new ResolveInfo();
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the package manager resolve the
		// camera intent to it.
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(front, R.id.tvCardDesginMenuAddPic);
		click(front, R.id.tvCardDesignPicTake);
		Intent shot = shadowOf(front).getNextStartedActivity();
		// Red on the left, blue on the right.
		Bitmap taken = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas halves = new Canvas(taken);
		halves.drawColor(Color.BLUE);
		halves.clipRect(0, 0, 100, 100);
		halves.drawColor(Color.RED);
		// The picture comes back the way a camera returns a thumbnail: as a Bitmap in the "data"
		// extra.
		shadowOf(front).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		idle();
		ImageView pic = editor.getImageAreaView();
		drag(pic, editor, 20, 20, 150, 90);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pic.getLayoutParams();
		assertEquals(50, lp.leftMargin);
		assertEquals(40, lp.topMargin);
		// The stored x is the view's left margin scaled by the editor's x ratio, so the design
		// holds scaled coordinates rather than view pixels.
		assertEquals((int) (50 * editor.getRatioX()), front.cardDesign.getPicFront().getX());
		pinch(pic);
		assertTrue(pic.getWidth() > 300);
		// The stored width is scaled by the same x ratio as the position.
		assertEquals((int) (pic.getWidth() * editor.getRatioX()), front.cardDesign.getPicFront().getWidth());
		click(front, R.id.ivCardDesignRotateLeft);
		// The rotation swaps the bitmap's sides, so the 200×100 picture becomes 100 wide and 200
		// high.
		assertEquals(100, pic.getDrawable().getIntrinsicWidth());
		// A quarter turn counter-clockwise: blue on top.
		assertEquals(Color.BLUE, ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(50, 5));
		click(front, R.id.btnCardDesignDeletePic);
		assertEquals(null, editor.getImageAreaView());
		assertEquals(null, front.cardDesign.getPicFront());
		// A gallery picture that hasn't loaded has nothing to turn.
		click(front, R.id.tvCardDesignPicGallery);
		shadowOf(front).receiveResult(shadowOf(front).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		click(front, R.id.ivCardDesignRotateRight);
		assertEquals(null, editor.getImageAreaView().getDrawable());
		click(front, R.id.btnCardDesignDeletePic);
		front.onBackPressed();

		click(front, R.id.tvCardDesginMenuAddQRCode);
		CheckBox qr = (CheckBox) front.findViewById(R.id.cbCardDesignQRCode);
		// The checkbox adds or removes the QR area view and the design's front QR code together.
		// The third click leaves it on, so the back editor receives it.
		qr.performClick();
		assertTrue(editor.getQrcodeAreaView() != null && front.cardDesign.getQRCodeFront() != null);
		qr.performClick();
		assertTrue(editor.getQrcodeAreaView() == null && front.cardDesign.getQRCodeFront() == null);
		qr.performClick();
		front.onBackPressed();
		idle();

		click(front, R.id.btnCardDesignValidateFront);
		CardDesignBackActivity back = started(front, CardDesignBackActivity.class);
		assertTrue(back.cardDesign.getQRCodeFront() != null);
		// Validating the front also writes preview_front.png into the files directory.
		assertTrue(c.getFileStreamPath("preview_front.png").exists());
	}

	@Test
	public void designTheBackThenPreviewEditAgainAndValidateIntoTheCardData() throws Exception {
		ActivityController<CardDesignFrontActivity> ctl = frontEditor();
		CardDesignFrontActivity front = ctl.get();
		// The first name is typed as "Anna" and later changed to "Ann". The last name "Martin"
		// remains, so the front area ends up as "Ann Martin".
		click(front, R.id.tvCardDesginMenuAddText);
		type(front, 0, R.id.etCardDesignTextInput, "Anna");
		type(front, 0, R.id.etCardDesignTextInput2, "Martin");
		front.onBackPressed();
		click(front, R.id.tvCardDesginMenuAddText);
		type(front, 0, R.id.etCardDesignTextInput, "Ann");
		front.onBackPressed();
		// The template's back also has an area of the initials, made from the names.
		Area initials = new Area();
		initials.setField("fullname");
		initials.setInitial(true);
		initials.setFront(false);
		front.cardDesign.addArea(initials);
		click(front, R.id.btnCardDesignValidateFront);
		// The front is paused and stopped as it would be once the back editor covers it. It is
		// resumed after the back returns.
		ctl.pause().stop();

		// The back gets a QR code and a colour, then Back returns to the front with them.
		CardDesignBackActivity back = started(front, CardDesignBackActivity.class);
		assertEquals(View.GONE, back.findViewById(R.id.tvCardDesginMenuAddText).getVisibility());
		TextAreaView initialsView = back.flEditor.getTextAreaViews().get(0);
		assertTrue(initialsView.getArea().getInitial());
		// The initials take the first letter of each name: A from the first name and M from
		// "Martin".
		assertEquals("AM", initialsView.getText().toString());
		click(back, R.id.tvCardDesginMenuAddQRCode);
		back.findViewById(R.id.cbCardDesignQRCode).performClick();
		back.onBackPressed();
		drag(back.flEditor.getQrcodeAreaView(), back.flEditor, 20, 20, 100, 60);
		click(back, R.id.tvCardDesginMenuAddBackground);
		pick(back, 4);
		// The first Back closes the colour panel. The second leaves the back editor, which
		// finishes and hands its result to the front.
		back.onBackPressed();
		back.onBackPressed();
		returnTo(front, back);
		ctl.start().resume();
		idle();
		assertEquals("Ann Martin", front.cardDesign.getAreasFront().get(0).getData());
		click(front, R.id.tvCardDesginMenuAddQRCode);
		front.findViewById(R.id.cbCardDesignQRCode).performClick();
		front.onBackPressed();
		click(front, R.id.btnCardDesignValidateFront);

		back = started(front, CardDesignBackActivity.class);
		assertTrue(back.cardDesign.getQRCodeFront() != null);
		assertEquals("#FFFFFF", back.cardDesign.getBackgroundColorBack());
		View qr = back.flEditor.getQrcodeAreaView();
		drag(qr, back.flEditor, 100, 60, 150, 100);
		// The view's x is the finger's x less half the view's width, so the QR code is centred
		// under the point it was dragged to.
		assertEquals(150 - qr.getWidth() / 2, (int) qr.getX());
		click(back, R.id.btnCardDesignValidateFront);
		CardPreviewActivity preview = started(back, CardPreviewActivity.class);
		// Validating the back writes both preview images before the preview screen starts.
		assertTrue(c.getFileStreamPath("preview_front.png").exists() && c.getFileStreamPath("preview_back.png").exists());

		// Edit goes back to the front with the back's edits.
		click(preview, R.id.btnCardPreviewEdit);
		// Edit makes the preview finish into the back editor, which in turn finishes into the
		// front. Each returnTo first asserts that the activity is finishing.
		returnTo(back, preview);
		returnTo(front, back);
		click(front, R.id.btnCardDesignValidateFront);
		back = started(front, CardDesignBackActivity.class);
		// The dragged position survived the round trip through the front: the stored x is the view
		// x from before, scaled by the x ratio.
		assertEquals((int) ((150 - qr.getWidth() / 2) * back.flEditor.getRatioX()), back.cardDesign.getQRCodeBack().getX());
		click(back, R.id.btnCardDesignValidateFront);
		preview = started(back, CardPreviewActivity.class);
		click(preview, R.id.btnCardPreviewValidate);
		EditCardDataActivity data = started(preview, EditCardDataActivity.class);
		// The card-data form receives the first and last name from the front's text, split into
		// two fields.
		assertEquals("Ann", text(data, R.id.etEditCardFirstName));
		assertEquals("Martin", text(data, R.id.etEditCardLastName));
	}

	@Test
	public void shareTheCardOnFacebookFromThePreview() throws Exception {
		CardDesignFrontActivity front = frontEditor().get();
		click(front, R.id.btnCardDesignValidateFront);
		CardDesignBackActivity back = started(front, CardDesignBackActivity.class);
		click(back, R.id.btnCardDesignValidateFront);
		CardPreviewActivity preview = started(back, CardPreviewActivity.class);

		click(preview, R.id.btnCardPreviewShare);
		// Sharing shows a progress dialog with the share message. By the time click() has idled
		// for a second, the dialog is closed and the success toast has been shown.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(preview.getString(R.string.card_preview_share_facebook), shadowOf(progress).getMessage());
		assertTrue(!progress.isShowing());
		assertEquals(preview.getString(R.string.card_preview_share_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anRGBValueOutOf0To255IsRefused() throws Exception {
		CardDesignFrontActivity front = frontEditor().get();
		click(front, R.id.tvCardDesginMenuAddBackground);
		click(front, R.id.tvCardDesignBackgroundRGB);
		EditText red = (EditText) front.findViewById(R.id.etCardDesginColorRed);
		red.setText("300");
		// 300 is outside 0 to 255, so the field is emptied.
		assertEquals("", red.getText().toString());
		red.setText("255");
		((EditText) front.findViewById(R.id.etCardDesginColorGreen)).setText("0");
		((EditText) front.findViewById(R.id.etCardDesginColorBlue)).setText("0");
		// Appending 6 would make 2556. That value is refused, and the field keeps 255.
		red.append("6");
		assertEquals("255", red.getText().toString());
		// 255, 0 and 0 give the front background "#FF0000".
		assertEquals("#FF0000", front.cardDesign.getBackgroundColorFront());
	}
}
