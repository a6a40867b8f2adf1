/*
 * Tests HomeActivity against a freshly reset database: the order of its contact list and its
 * section headers, and how the EULA on first run gates a card that arrives as a view intent. Each
 * test sets up state through Fixtures, builds the activity, and reads what it showed or started
 * through Robolectric shadows.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.solveto.app.R;

import solveto.Fixtures;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.eula.Eula;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheContactsOfTheDatabaseSortedByLastName() throws Exception {
		Context c = Fixtures.reset(true);
		// Martin is inserted before Bernard, so the order checked below must come from sorting,
		// not from insertion.
		Fixtures.contact(c, "Zoe", "Martin", "Acme");
		Fixtures.contact(c, "Anna", "Bernard", "Initech");

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView lv = (ListView) home.findViewById(R.id.lvHomePopBook);
		shadowOf(lv).populateItems();

		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Anna Bernard", ((TextView) lv.getChildAt(0).findViewById(R.id.tvPopBookListName)).getText().toString());
		// The first row also carries a separator with the initial of the contact's last name.
		assertEquals("B", ((TextView) lv.getChildAt(0).findViewById(R.id.separator)).getText().toString());
		assertEquals("Zoe Martin", ((TextView) lv.getChildAt(1).findViewById(R.id.tvPopBookListName)).getText().toString());
	}

	@Test
	public void firstRunShowsTheEulaBeforeAnyCardAcceptingTakesTheCardDecliningClosesTheApp() throws Exception {
		Context c = Fixtures.reset(false);
		Intent qr = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cardshare.example/cards/qrcode/a1b2c3d4/cloudpage"));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, qr).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula instanceof Eula);
		// A card arriving while the EULA is up is not taken either.
		home.onNewIntent(qr);
		// While the dialog is showing, neither the first intent nor the new one starts any
		// activity.
		assertNull(shadowOf(home).getNextStartedActivity());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The login screen comes above the contact's.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		Intent contact = shadowOf(home).getNextStartedActivity();
		assertEquals("a1b2c3d4", ((ContactCard) contact.getSerializableExtra(ContactCardActivity.EXTRA_CONTACT)).getUID());
		DAOContactCard dao = DAOContactCard.getInstance(c);
		boolean stored = false;
		// Polls up to 100 times, sleeping 50 ms after each check, until the contact is stored. The
		// DAO is opened and closed on every pass.
		for (int i = 0; i < 100 && !stored; i++, Thread.sleep(50)) {
			dao.open();
			stored = dao.contactExists("a1b2c3d4");
			dao.close();
		}
		assertTrue(stored);

		// After another reset the EULA shows again. Declining it finishes the home and starts
		// nothing.
		Fixtures.reset(false);
		home = Robolectric.buildActivity(HomeActivity.class, qr).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
