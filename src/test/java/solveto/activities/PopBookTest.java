/*
 * Robolectric tests of the contact book, its groups and the sync, driven from the home screen and
 * from the contact, group and dialog screens, with a StubServer answering the web calls. store,
 * group and fullContact write the starting data through the DAOs, and home() then builds the
 * screen that reads it. Clicks go through helpers that idle the main looper afterwards, and until
 * polls for work done on other threads. Effects are checked on screens and dialogs, in the DAOs,
 * in shared preferences and on the server, through web-service classes that serverBook and CardAPI
 * call directly from the test.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import me.solveto.app.R;

import server.StubServer;
import solveto.Fixtures;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.DAOGroup;
import solveto.db.DAOPersonalCard;
import solveto.db.Group;
import solveto.db.JSONParser;
import solveto.db.Medium;
import solveto.db.PersonalCard;
import solveto.session.UserSession;
import solveto.webservice.CardAPI;
import solveto.webservice.PoppingAPI;
import solveto.webservice.SynchronizeAPI;

/** The POP book, its contacts and groups, from the home screen as a user goes, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PopBookTest {
	/**
	 * From Fixtures.reset; all DAOs, strings and files of the tests go through it.
	 */
	private Context c;
	/**
	 * Started for each test; its base URL makes the document link of fullContact, and one test
	 * reads its private map of pops.
	 */
	private StubServer server;
	/**
	 * Set by home(); some tests also rebuild it directly.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		c = Fixtures.reset(true);
		server = Fixtures.server();
	}

	@After
	public void tearDown() {
		// System properties last for the whole JVM, so this one is cleared before the next test.
		System.clearProperty("solveto.server");
		server.stop();
	}

	// ---- helpers ----

	private static void until(Callable<Boolean> done) throws Exception {
		// Up to 400 rounds of 25 ms, about ten seconds; idle runs only the looper tasks due now
		// without moving virtual time, so delayed posts don't run during this wait.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private ContactCard store(String uid, String first, String last, String company, String date, String place) {
		// A contact with the given identity, company, meeting date and place.
		ContactCard card = new ContactCard();
		card.setUID(uid);
		card.setFirstName(first);
		card.setLastName(last);
		card.setCompany(company);
		card.setDate(date);
		card.setPlace(place);
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		// Read back by uid, so the stored row with its database fields is returned, not the object
		// built here.
		dao.createContactWithoutDate(card);
		card = dao.getContactWithUid(uid);
		dao.close();
		return card;
	}

	/**
	 * Tests rely on null for a uid that isn't stored, as after a delete.
	 */
	private ContactCard load(String uid) {
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		ContactCard card = dao.getContactWithUid(uid);
		dao.close();
		return card;
	}

	private Group group(String name, ContactCard... members) {
		Group g = new Group();
		g.setName(name);
		DAOGroup dao = DAOGroup.getInstance(c);
		dao.open();
		dao.create(g);
		// The new group is taken as the last of getAll, which holds only if getAll lists groups in
		// creation order.
		g = dao.getAll().get(dao.getAll().size() - 1);
		// Each member is linked to the group as read back, with its database id.
		for (ContactCard m : members)
			dao.addContactToGroup(m, g);
		dao.close();
		return g;
	}

	private ArrayList<Group> groups() {
		DAOGroup dao = DAOGroup.getInstance(c);
		dao.open();
		ArrayList<Group> all = dao.getAll();
		dao.close();
		return all;
	}

	/** Anna signs in; her own card is in her POP book on the server. */
	private static void logInWithAPop() throws Exception {
		// Popping card a1b2c3d4 puts it in the signed-in user's book on the server, so serverBook
		// starts at 1.
		Fixtures.logInAnna();
		ContactCard card = new ContactCard();
		card.setUID("a1b2c3d4");
		PoppingAPI.sendPop(card, "nfc");
	}

	private ActionMenuItem item(int id) {
		// A bare menu item with only the id set, passed straight to onOptionsItemSelected without
		// inflating a menu.
		return new ActionMenuItem(c, 0, id, 0, 0, "");
	}

	private HomeActivity home() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return home;
	}

	private static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		// Lays out the rows so getChildAt returns them; called again after each change to see
		// fresh rows.
		shadowOf(lv).populateItems();
		return lv;
	}

	private static String rowName(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static View find(Object activityOrDialog, int id) {
		// Takes an Activity or a Dialog; anything else fails the cast.
		return activityOrDialog instanceof Activity ? ((Activity) activityOrDialog).findViewById(id) : ((Dialog) activityOrDialog).findViewById(id);
	}

	private static String text(Object activityOrDialog, int id) {
		return ((TextView) find(activityOrDialog, id)).getText().toString();
	}

	private static void click(Object activityOrDialog, int id) {
		find(activityOrDialog, id).performClick();
		// Runs what the click posted before the test reads its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the list of the latest dialog. */
	private static void pick(int row) {
		// The favourites dialog and the add-to-group dialogs use the same list id.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvGroupAddDialog);
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a row of a list of the activity, and starts the activity that it opens. */
	private static <T extends Activity> T open(Activity from, int listId, int row, Class<T> type) {
		ListView lv = list(from, listId);
		lv.performItemClick(lv.getChildAt(row), row, row);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// Built straight from the launch intent, without copying it through a Parcel.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static Intent started(Activity a, int id) {
		click(a, id);
		// null if the click launched nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Syncs from the home menu and waits for its dialog to end. */
	private Dialog sync() throws Exception {
		// The sync dialog shows a hide button while it runs; the button becoming GONE marks the
		// end, which is what is waited for.
		home.onOptionsItemSelected(item(R.id.action_sync));
		final Dialog d = ShadowDialog.getLatestDialog();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return d.findViewById(R.id.btnSyncDialogHide).getVisibility() == View.GONE;
			}
		});
		return d;
	}

	private int serverBook() throws Exception {
		// A synchronize with no local changes: the server answers with its whole book, whose cards
		// are counted.
		return new JSONObject(SynchronizeAPI.synchronize("[]", "[]")).getJSONArray("cards").length();
	}

	// ---- jobs ----

	@Test
	public void favouritesPickedFromAList() throws Exception {
		// Only the first contact is dated inside the coming filter range, on its last day, so the
		// end day counts as inside.
		store("z1", "Zoe", "Martin", "Acme", "2015-01-10", "Paris");
		store("z2", "Zulu", "Zulu", "Acme", "2015-06-01", "Lyon");
		((EditText) home().findViewById(R.id.etHomeDateFrom)).setText("2015-01-01");
		((EditText) home.findViewById(R.id.etHomeDateTo)).setText("2015-01-10");
		click(home, R.id.btnHomeDateFilter);
		// The favourites dialog lists the contacts; row 0 is the first one.
		home.onOptionsItemSelected(item(R.id.action_favorite_add));
		Dialog d = ShadowDialog.getLatestDialog();
		pick(0);

		// Picking closes the dialog, marks the contact favourite in the database and ticks its
		// row.
		assertFalse(d.isShowing());
		assertTrue(load("z1").getFavorite());
		assertTrue(((android.widget.CheckBox) list(home, R.id.lvHomePopBook).getChildAt(0).findViewById(R.id.cbPOPBookItemFavorite)).isChecked());
		// The date filter still holds.
		assertEquals(1, list(home, R.id.lvHomePopBook).getAdapter().getCount());
	}

	@Test
	public void aNoteEditedFromARowShowsWhenReopened() throws Exception {
		store("z1", "Zoe", "Martin", "Acme", "2015-01-10", "Paris");
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		// A stored note makes the row show its note icon.
		dao.updateContactNote("z1", "Old note");
		dao.close();
		View note = list(home(), R.id.lvHomePopBook).getChildAt(0).findViewById(R.id.ivPOPBookItemNote);
		note.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Tapping the text switches the dialog to editing.
		click(d, R.id.tvNoteDialogText);
		((EditText) d.findViewById(R.id.etNoteDialogText)).setText("New note");
		click(d, R.id.btnNoteDialogSave);
		click(d, R.id.btnNoteDialogClose);
		// The same icon opens a new dialog, which shows the saved note.
		note.performClick();
		assertEquals("New note", text(ShadowDialog.getLatestDialog(), R.id.tvNoteDialogText));
		assertEquals("New note", load("z1").getNote());
	}

	@Test
	public void aRowReusedForAContactWithoutNoteHidesTheNoteIcon() throws Exception {
		store("z1", "Zoe", "Adams", "Acme", "2015-01-10", "Paris");
		store("a1", "Anna", "Bernard", "Initech", "2015-06-01", "Lyon");
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.updateContactNote("z1", "Old note");
		dao.close();
		// Both contacts are listed first; searching the surname leaves one row, whose view may be
		// the one that showed the contact with a note.
		final ListView lv = list(home(), R.id.lvHomePopBook);
		((EditText) home.findViewById(R.id.etHomeSearch)).setText("bernard");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1;
			}
		});
		// The icon must be hidden for a contact without note, even on a reused view.
		assertEquals(View.GONE, list(home, R.id.lvHomePopBook).getChildAt(0).findViewById(R.id.ivPOPBookItemNote).getVisibility());
	}

	@Test
	public void createEditAndDeleteAGroup() throws Exception {
		home().onOptionsItemSelected(item(R.id.action_group_add));
		// Group creation is started for a result.
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		GroupAddActivity add = Robolectric.buildActivity(GroupAddActivity.class, i).setup().get();
		((EditText) add.findViewById(R.id.etGroupAddName)).setText(" Friends ");
		// The spaces around the name are trimmed on save.
		Spinner colors = (Spinner) add.findViewById(R.id.spinnerGroupAddColor);
		colors.setSelection(2);
		click(add, R.id.btnGroupAdd);
		assertTrue(add.isFinishing());
		assertEquals(c.getString(R.string.group_created), ShadowToast.getTextOfLatestToast());
		assertEquals("Friends", groups().get(0).getName());
		// The colour stored is the spinner item at the selected position.
		assertEquals(colors.getItemAtPosition(2), groups().get(0).getColor());

		// A fresh home reads the new group.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView lv = list(home, R.id.lvHomeGroups);
		assertEquals("Friends", rowName(lv, 0, R.id.tvGroupListName));
		// With no member the row shows the empty text.
		assertEquals(c.getString(R.string.group_empty), rowName(lv, 0, R.id.tvGroupListContacts));
		lv.getChildAt(0).findViewById(R.id.vGroupItemColor).performClick();
		// The colour swatch opens the edit screen, which preselects the stored colour's position.
		GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spinnerGroupAddColor)).getSelectedItemPosition());
		((EditText) edit.findViewById(R.id.etGroupAddName)).setText("Team");
		click(edit, R.id.btnGroupAdd);
		assertEquals("Team", groups().get(0).getName());

		// The pause and resume cycle runs the home's resume code before the row is read.
		home.onPause();
		home.onResume();
		list(home, R.id.lvHomeGroups).getChildAt(0).findViewById(R.id.ivGroupItemDelete).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The question is the string, a space, the group name and " ?".
		assertEquals(c.getString(R.string.group_delete_question) + " Team ?", text(d, R.id.tvGroupDeleteDialogQuestion));
		// Ticking remember is stored in the default shared preferences under
		// REMEMBER_DELETE_GROUP.
		click(d, R.id.cbGroupDeleteDialogRemember);
		click(d, R.id.btnGroupDeleteDialogYes);
		assertTrue(groups().isEmpty());
		assertEquals(0, list(home, R.id.lvHomeGroups).getAdapter().getCount());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(c).getBoolean("REMEMBER_DELETE_GROUP", false));
	}

	@Test
	public void eachGroupRowShowsItsOwnColour() throws Exception {
		// Two groups saved with opaque red and opaque blue; each row's swatch background must
		// carry its own colour.
		Group friends = group("Friends"), team = group("Team");
		friends.setColor(0xFFFF0000);
		team.setColor(0xFF0000FF);
		DAOGroup dao = DAOGroup.getInstance(c);
		dao.open();
		dao.update(friends);
		dao.update(team);
		dao.close();
		ListView lv = list(home(), R.id.lvHomeGroups);
		// Row 0 is the first group created.
		for (int row = 0; row < 2; row++)
			assertEquals(row == 0 ? 0xFFFF0000 : 0xFF0000FF, ((GradientDrawable) lv.getChildAt(row)
					.findViewById(R.id.vGroupItemColor).getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void aRowReusedForAGroupWithoutNoteHidesTheNoteIcon() throws Exception {
		Group alpha = group("Alpha");
		group("Beta");
		alpha.setNote("Lunch on Fridays");
		DAOGroup dao = DAOGroup.getInstance(c);
		dao.open();
		dao.updateNote(alpha);
		dao.close();
		// Deleting the group that has a note leaves the other one in row 0, maybe on the same
		// view.
		list(home(), R.id.lvHomeGroups).getChildAt(0).findViewById(R.id.ivGroupItemDelete).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btnGroupDeleteDialogYes);
		// The note icon must be hidden for the group without note.
		assertEquals(View.GONE, list(home, R.id.lvHomeGroups).getChildAt(0).findViewById(R.id.ivGroupItemNote).getVisibility());
	}

	@Test
	public void anEmptyGroupNameIsRefused() throws Exception {
		// Built without an intent; spaces alone count as empty once trimmed.
		GroupAddActivity add = Robolectric.buildActivity(GroupAddActivity.class).setup().get();
		((EditText) add.findViewById(R.id.etGroupAddName)).setText("   ");
		click(add, R.id.btnGroupAdd);
		assertFalse(add.isFinishing());
		assertEquals(c.getString(R.string.group_add_need_name), ShadowToast.getTextOfLatestToast());
		assertTrue(groups().isEmpty());
	}

	@Test
	public void groupMembersAddedAndRemoved() throws Exception {
		ContactCard zoe = store("z1", "Zoe", "Martin", "Acme", "2015-01-10", "Paris");
		store("a1", "Anna", "Bernard", "Initech", "2015-06-01", "Lyon");
		group("Friends", zoe);
		// The group list row opens the group screen; its controller is kept to drive its
		// lifecycle.
		ListView hg = list(home(), R.id.lvHomeGroups);
		hg.performItemClick(hg.getChildAt(0), 0, 0);
		ActivityController<GroupActivity> gc = Robolectric.buildActivity(GroupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		GroupActivity g = gc.get();
		assertEquals(1, list(g, R.id.lvGroupContacts).getAdapter().getCount());

		// Row 0 of the dialog is the contact not yet in the group.
		click(g, R.id.btnGroupAddContact);
		pick(0);
		assertEquals(c.getString(R.string.contact_added_to_group), ShadowToast.getTextOfLatestToast());
		ListView members = list(g, R.id.lvGroupContacts);
		assertEquals("Anna Bernard", rowName(members, 0, R.id.tvPopBookListName));
		// The title shows the group name and its member count in parentheses.
		assertEquals("Friends (2)", g.getSupportActionBar().getTitle().toString());

		// Row 0 of the members list is the contact just added.
		ContactCardActivity a = open(g, R.id.lvGroupContacts, 0, ContactCardActivity.class);
		click(a, R.id.ivContactGroupDelete);
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog names both the contact and the group.
		assertEquals("Remove Anna Bernard from the group Friends?", text(d, R.id.tvGroupDeleteDialogQuestion));
		click(d, R.id.btnGroupDeleteDialogYes);
		assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.llContactGroupsName)).getChildCount());
		// The group screen stops and restarts, then rereads its members: one is left.
		gc.pause().stop().restart().start().resume();
		assertEquals(1, list(g, R.id.lvGroupContacts).getAdapter().getCount());

		// Adding the contact back to the group from its own screen shows the group's name on it.
		click(a, R.id.ivContactAddToGroup);
		pick(0);
		assertEquals("Friends", text(a, R.id.tvContactGroupName));
	}

	@Test
	public void aContactAlreadyInTheGroupIsNotAddedTwice() throws Exception {
		ContactCard zoe = store("z1", "Zoe", "Martin", "Acme", "2015-01-10", "Paris");
		group("Friends", zoe);
		// The contact is already in the group; picking that group again must add neither a second
		// link nor a second row.
		ContactCardActivity a = open(home(), R.id.lvHomePopBook, 0, ContactCardActivity.class);
		click(a, R.id.ivContactAddToGroup);
		pick(0);
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.llContactGroupsName)).getChildCount());
	}

	@Test
	public void deleteAContactOnline() throws Exception {
		logInWithAPop();
		store("a1b2c3d4", "Anna", "Martin", "Example Co", "2015-03-01", null);
		ContactCardActivity a = open(home(), R.id.lvHomePopBook, 0, ContactCardActivity.class);
		// Delete asks for confirmation; the positive button confirms.
		click(a, R.id.btnContactDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(a.isFinishing());
		assertEquals(c.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(load("a1b2c3d4"));
		// The server delete runs in the background, so the book is polled until it is empty.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return serverBook() == 0;
			}
		});
	}

	@Test
	public void deleteAContactOfflineThenTheSyncSendsIt() throws Exception {
		logInWithAPop();
		ContactCard local = store("a1b2c3d4", "Anna", "Martin", "Example Co", "2015-03-01", null);
		// With the server's updatedAt on the local copy, the delete is the only difference between
		// the two.
		local.setUpdatedAt(JSONParser.parseContactCard(CardAPI.getCard("a1b2c3d4")).getUpdatedAt());
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.updateContact(local);
		dao.close();
		group("Friends", local);
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the app is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ContactCardActivity a = open(home(), R.id.lvHomePopBook, 0, ContactCardActivity.class);
		click(a, R.id.btnContactDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Offline, the delete only flags the local contact as deleted; the server still has it.
		assertTrue(load("a1b2c3d4").getDeleted());
		assertEquals(1, serverBook());

		home.onPause();
		home.onResume();
		// A contact flagged deleted is no longer listed, nor counted as the group's member.
		assertEquals(0, list(home, R.id.lvHomePopBook).getAdapter().getCount());
		assertEquals(c.getString(R.string.group_empty), rowName(list(home, R.id.lvHomeGroups), 0, R.id.tvGroupListContacts));
		// The sync sends the delete, then removes the local row.
		sync();
		assertNull(load("a1b2c3d4"));
		assertEquals(0, serverBook());
	}

	@Test
	public void synchronizeThePopBook() throws Exception {
		logInWithAPop();
		ContactCard old = store("a1b2c3d4", "Anna", "Old", "Example Co", "2015-03-01", null);
		// An old updatedAt makes the server's newer version win on sync, while the favourite flag,
		// kept only locally, stays.
		old.setUpdatedAt("2000-01-01T00:00:00.000Z");
		old.setFavorite(true);
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.updateContact(old);
		dao.close();
		// A contact only on the device and not in the server's book: the sync removes it.
		store("9999", "Gone", "Away", null, "2015-03-01", null);
		// A real card popped offline: the server has it, not yet in Anna's book.
		CardAPI.associateCard("04A224B1C35E80");
		store("04A224B1C35E80", "Paul", "Roux", null, "2015-04-02", null);
		PersonalCard mine = JSONParser.parsePersCard(CardAPI.getCard("a1b2c3d4"));
		mine.setTitle("Director");
		// The user's own card, edited locally and flagged updated, is sent by the same sync.
		mine.setUpdated(true);
		DAOPersonalCard pdao = DAOPersonalCard.getInstance(c);
		pdao.open();
		pdao.create(mine);
		pdao.close();

		home();
		Dialog d = sync();
		assertEquals(c.getString(R.string.sync_success), text(d, R.id.tvSyncDialogTitle));
		// Two cards handled out of two.
		assertEquals("2/2 " + c.getString(R.string.sync_state), text(d, R.id.tvSyncDialogState));
		ContactCard now = load("a1b2c3d4");
		assertEquals("Martin", now.getLastName());
		// The own card's new title reached the server and came back into the book.
		assertEquals("Director", now.getTitle());
		assertTrue(now.getFavorite());
		assertNull(load("9999"));
		assertNotNull(load("04A224B1C35E80"));
		assertEquals(2, serverBook());
		pdao.open();
		// The own card's updated flag is cleared once it is sent.
		assertFalse(pdao.getAll().get(0).getUpdated());
		pdao.close();
		assertEquals("Director", JSONParser.parseContactCard(CardAPI.getCard("a1b2c3d4")).getTitle());
	}

	@Test
	public void aSyncWithAnExpiredSessionAsksToSignInAgain() throws Exception {
		logInWithAPop();
		// An expired token makes the server refuse the sync; the dialog reports the failure and
		// asks to sign in again.
		UserSession.oauthToken = "expired";
		home();
		Dialog d = sync();
		assertEquals(c.getString(R.string.sync_fail), text(d, R.id.tvSyncDialogTitle));
		assertEquals(c.getString(R.string.pls_reconnect), text(d, R.id.tvSyncDialogState));
	}

	@Test
	public void cardsPoppedElsewhereComeIntoTheHome() throws Exception {
		logInWithAPop();
		// Reaches the StubServer's private pops map by reflection: per user key, a map from uid to
		// pop timestamp; setting an entry makes the server list that card in the book with the
		// timestamp.
		java.lang.reflect.Field pops = StubServer.class.getDeclaredField("pops");
		pops.setAccessible(true);
		((java.util.Map<String, java.util.Map<String, String>>) pops.get(server)).get("u:anna@example.com").put("a1b2c3d4", "2015-05-12T10:00:00.000Z");
		home();
		// The sync fills the home's list from the server.
		sync();
		final ListView lv = (ListView) home.findViewById(R.id.lvHomePopBook);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Anna Martin", rowName(list(home, R.id.lvHomePopBook), 0, R.id.tvPopBookListName));
		assertEquals("Example Co", load("a1b2c3d4").getCompany());
		// The date is the day part of the pop timestamp set above.
		assertEquals("2015-05-12", load("a1b2c3d4").getDate());
	}

	/** A contact with every field, in the group "Friends", with its card image and photo. */
	private ContactCard fullContact() throws Exception {
		ContactCard card = store("f1", "Zoe", "Martin", "Acme", "2015-03-01", "Paris");
		card.setTitle("Engineer");
		card.setMobilePhone("+33 6 11");
		// The literal text "null" as second phone, which the screens treat as no value.
		card.setSecondPhone("null");
		card.setMail1("zoe@acme.example");
		card.setWebsite("www.acme.example");
		card.setTwitter("zoem");
		card.setLinkedin(true);
		card.setLinkedinProfileUrl("http://linkedin.example/zoe");
		card.setFacebook(true);
		card.setFacebookUid("4242");
		card.setSkype("zoe.m");
		card.setPostalCode("75001");
		card.setCity("Paris");
		Medium doc = new Medium();
		// Document link on the server; the contact screen shows its file name.
		doc.setUrl(server.baseUrl() + "/files/zoe.pdf");
		card.setMedium(doc);
		HashMap<String, String> custom = new HashMap<String, String>();
		custom.put("Desk", "42");
		card.setCustomValues(custom);
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.updateContact(card);
		dao.updateContactNote("f1", "Met at the fair");
		dao.close();
		group("Friends", card);
		// A 20×10 PNG under each name: the card image and the contact photo, both named by uid.
		for (String file : new String[] { "f1_front.jpg", "f1" }) {
			FileOutputStream out = c.openFileOutput(file, 0);
			android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return card;
	}

	@Test
	public void openAContactAndSeeItsFields() throws Exception {
		fullContact();
		ContactCardActivity a = open(home(), R.id.lvHomePopBook, 0, ContactCardActivity.class);

		assertEquals("Zoe Martin", text(a, R.id.tvContactName));
		assertEquals("Engineer at Acme", text(a, R.id.tvContactTitleCompany));
		assertEquals("+33 6 11", text(a, R.id.tvContactPhone1));
		// The second phone row is hidden because its value is "null".
		assertEquals(View.GONE, a.findViewById(R.id.rlContactPhone2).getVisibility());
		assertEquals("zoe@acme.example", text(a, R.id.tvContactEmail1));
		// Date and place views joined, with the spacing the screen adds.
		assertEquals(" 2015-03-01  Paris", text(a, R.id.tvContactDate) + text(a, R.id.tvContactPlace));
		assertEquals("zoe.pdf", text(a, R.id.tvContactDocText));
		assertEquals("75001 Paris", text(a, R.id.tvContactCity));
		// Each custom value shows as key, " : ", value and a blank line.
		assertEquals("Desk : 42\n\n", text(a, R.id.tvContactCFText));
		assertEquals("Met at the fair", text(a, R.id.tvContactNoteText));
		assertEquals("Friends", text(a, R.id.tvContactGroupName));
		// Each network with a value shows its icon.
		for (int id : new int[] { R.id.ivContactWebsite, R.id.ivContactTwitter, R.id.ivContactLinkedin, R.id.ivContactFacebook, R.id.ivContactSkype })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
	}

	@Test
	public void actOnAContact() throws Exception {
		fullContact();
		ContactCardActivity a = open(home(), R.id.lvHomePopBook, 0, ContactCardActivity.class);

		// Phone and SMS launch intents whose data is the number after tel: and smsto:.
		assertEquals("tel:+33 6 11", started(a, R.id.ivContactCall1).getData().toString());
		assertEquals("smsto:+33 6 11", started(a, R.id.ivContactSMS1).getData().toString());
		// E-mail goes through a chooser; the inner intent holds the address in EXTRA_EMAIL.
		Intent mail = started(a, R.id.ivContactEmail1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("zoe@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("http://www.acme.example", started(a, R.id.ivContactWebsite).getData().toString());
		assertEquals("http://twitter.com/zoem", started(a, R.id.ivContactTwitter).getData().toString());
		assertEquals("http://linkedin.example/zoe", started(a, R.id.ivContactLinkedin).getData().toString());
		assertEquals("market://details?id=com.skype.raider", started(a, R.id.ivContactSkype).getData().toString());
		// This network opens the app's own FacebookActivity with the uid in an extra.
		Intent fb = started(a, R.id.ivContactFacebook);
		assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
		assertEquals("4242", fb.getStringExtra("uid"));
		// Tapping the document name queues one DownloadManager request.
		click(a, R.id.tvContactDocText);
		assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

		click(a, R.id.btnContactAddToPhone);
		// Adding to the phone hides the button and applies a batch of operations to the contacts
		// provider.
		assertEquals(View.GONE, a.findViewById(R.id.btnContactAddToPhone).getVisibility());
		ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<android.content.ContentProviderOperation>(
				shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY));
		String all = ops.toString();
		assertTrue(all, all.contains("Zoe") && all.contains("+33 6 11") && all.contains("Acme"));
		// The second phone, "null", is no value.
		assertEquals(all, 2, all.split(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, -1).length);
		// The last operation is the photo; resolving its back reference with one result gives its
		// values, whose PHOTO bytes decode to the 20-pixel-wide image.
		android.content.ContentValues photo = ops.get(ops.size() - 1).resolveValueBackReferences(
				new android.content.ContentProviderResult[] { new android.content.ContentProviderResult(android.net.Uri.parse("content://c/1")) }, 1);
		byte[] png = photo.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO);
		assertEquals(20, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// The note title opens the same note dialog as the list row.
		click(a, R.id.tvContactNoteTitle);
		Dialog note = ShadowDialog.getLatestDialog();
		click(note, R.id.tvNoteDialogText);
		((EditText) note.findViewById(R.id.etNoteDialogText)).setText("Call back in May");
		click(note, R.id.btnNoteDialogSave);
		click(note, R.id.btnNoteDialogClose);
		assertEquals("Call back in May", text(a, R.id.tvContactNoteText));

		// The favourite action of the contact screen stores the flag.
		a.onOptionsItemSelected(item(R.id.ACTION_FAVORITE));
		assertTrue(load("f1").getFavorite());
	}

	@Test
	public void findContactsBySearchFavouritesAndMeetingDates() throws Exception {
		store("z1", "Zoe", "Martin", "Acme", "2015-01-10", "Paris");
		// The second contact is made favourite in the database before the home is built.
		ContactCard anna = store("a1", "Anna", "Bernard", "Initech", "2015-06-01", "Lyon");
		anna.setFavorite(true);
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.updateFavorite(anna);
		dao.close();
		home();
		final ListView lv = (ListView) home.findViewById(R.id.lvHomePopBook);

		((EditText) home.findViewById(R.id.etHomeSearch)).setText("acme paris");
		// The list updates after the text change, so it is polled; the words acme and paris match
		// the first contact's company and place and nothing of the second.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Zoe Martin", rowName(list(home, R.id.lvHomePopBook), 0, R.id.tvPopBookListName));

		// The favourite box narrows the list to favourites.
		click(home, R.id.cbHomeFavorite);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ContactCard) lv.getAdapter().getItem(0)).getUID().equals("a1");
			}
		});
		assertEquals(1, lv.getAdapter().getCount());

		((EditText) home.findViewById(R.id.etHomeDateFrom)).setText("2015-01-01");
		((EditText) home.findViewById(R.id.etHomeDateTo)).setText("2015-01-10");
		// The date filter keeps only the contact met in the range, which is not a favourite, so
		// the favourite box doesn't narrow this result.
		click(home, R.id.btnHomeDateFilter);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("z1", ((ContactCard) lv.getAdapter().getItem(0)).getUID());
		// Coming back from a contact keeps the dates.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		// Ten rounds of idle and 50 ms sleep let any reload started by the resume finish before
		// the list is read.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("z1", ((ContactCard) lv.getAdapter().getItem(0)).getUID());
	}
}
