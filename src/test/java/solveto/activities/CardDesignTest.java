package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;

import server.StubServer;
import me.solveto.app.R;

import solveto.Fixtures;
import solveto.db.CardDesign;
import solveto.db.DAOCardDesign;
import solveto.db.DAOTemplate;
import solveto.db.Template;

@RunWith(RobolectricTestRunner.class)
public class CardDesignTest {
	private StubServer srv;
	private Context c;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		c = Fixtures.reset(true);
		srv = StubServer.start(0);
		System.setProperty("solveto.server", srv.baseUrl());
	}

	@After
	public void tearDown() {
		srv.stop();
		System.clearProperty("stub.server.data");
	}

	/** Starts the home, which syncs the templates, and waits for n of them with their designs. */
	private ArrayList<Template> syncTemplates(int n) throws Exception {
		home = Robolectric.setupActivity(HomeActivity.class);
		ArrayList<Template> res = new ArrayList<Template>();
		for (int i = 0; i < 100 && (res.size() < n || res.get(n - 1).getCardDesign() == null); i++) {
			Thread.sleep(100);
			res = templates();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return res;
	}

	private ArrayList<Template> templates() {
		DAOTemplate dao = DAOTemplate.getInstance(c);
		DAOCardDesign daoDesign = DAOCardDesign.getInstance(c);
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
		assertEquals("2015-01-10T09:00:00.000Z", res.get(0).getUpdatedAt());
		assertEquals("#1E4FA3", res.get(0).getCardDesign().getBackgroundColorFront());
		assertEquals(6, res.get(0).getCardDesign().getAreas().size());
		assertEquals("cool", res.get(1).getName());
		assertEquals("#F2D16B", res.get(1).getCardDesign().getBackgroundColorBack());
		for (String f : new String[] { "blue_front.jpg", "blue_back.jpg", "cool_front.jpg", "cool_back.jpg" })
			assertTrue(f, c.getFileStreamPath(f).length() > 0);
	}

	@Test
	public void aTemplateWithoutImagesDoesNotStopTheSync() throws Exception {
		File dir = Files.createTempDirectory("stub").toFile();
		for (File f : new File("stubs/server").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
		JSONObject design = data.getJSONArray("templates").getJSONObject(0).getJSONObject("card_design");
		// "nostalgia" has no image address, "logo_left" has one that the server doesn't have.
		data.getJSONArray("templates").put(0, new JSONObject().put("id", 3).put("name", "nostalgia")
				.put("updated_at", "2015-03-01T09:00:00.000Z").put("card_design", design));
		data.getJSONArray("templates").put(new JSONObject().put("id", 4).put("name", "logo_left")
				.put("updated_at", "2015-03-01T09:00:00.000Z").put("image_front", "gone.png")
				.put("image_back", "gone.png").put("card_design", design));
		Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
		srv.stop();
		System.setProperty("stub.server.data", dir.getPath());
		srv = StubServer.start(0);
		System.setProperty("solveto.server", srv.baseUrl());

		ArrayList<Template> res = syncTemplates(3);

		assertEquals(3, res.size());
		assertEquals("nostalgia", res.get(0).getName());
		assertEquals("logo_left", res.get(2).getName());
		assertTrue(res.get(2).getCardDesign() != null);
		assertTrue(!c.getFileStreamPath("nostalgia_front.jpg").exists() && !c.getFileStreamPath("logo_left_front.jpg").exists());
		assertTrue(c.getFileStreamPath("cool_front.jpg").exists());
	}

	/** The activity that the given one has just started, as a user reaches it. */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true).get();
	}

	private static void idle() {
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
		assertEquals("1/2", text(chooser, R.id.tvChooseTemplateCount));
		assertEquals("blue", text(chooser, R.id.tvChooseTemplateName));
		assertEquals(View.GONE, chooser.findViewById(R.id.ivChooseTemplatePreviousArrow).getVisibility());
		ViewPager vp = (ViewPager) chooser.findViewById(R.id.vpChooseTemplates);
		chooser.findViewById(R.id.ivChooseTemplateNextArrow).performClick();
		// The pager scrolls as frames are drawn.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			vp.computeScroll();
		}
		assertEquals("2/2", text(chooser, R.id.tvChooseTemplateCount));
		assertEquals("cool", text(chooser, R.id.tvChooseTemplateName));
		assertEquals(View.GONE, chooser.findViewById(R.id.ivChooseTemplateNextArrow).getVisibility());

		View page = null;
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				page = vp.getChildAt(i);
		View front = page.findViewById(R.id.ivTemplateFront), back = page.findViewById(R.id.ivTemplateBack);
		// The first tap on the back turns the card, a tap on the face shown opens the editor.
		back.performClick();
		assertEquals(null, shadowOf(chooser).getNextStartedActivity());
		front.performClick();
		front.performClick();
		CardDesignFrontActivity editor = started(chooser, CardDesignFrontActivity.class);
		CardDesign design = (CardDesign) editor.getIntent().getSerializableExtra("card_design");
		assertEquals("cool_front.jpg", design.getBackgroundFrontImage());
		assertEquals(Integer.valueOf(2), design.getTemplateID());
		assertEquals(2, ((ViewGroup) editor.findViewById(R.id.flCardDesignFrontEditor)).getChildCount());

		chooser.findViewById(R.id.btnChooseTemplateFree).performClick();
		editor = started(chooser, CardDesignFrontActivity.class);
		assertEquals(null, editor.getIntent().getSerializableExtra("card_design"));
		assertTrue(editor.getIntent().getBooleanExtra("create", false));
	}
}
