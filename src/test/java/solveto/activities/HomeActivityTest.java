package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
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
import solveto.eula.Eula;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheContactsOfTheDatabaseSortedByLastName() throws Exception {
		Context c = Fixtures.reset(true);
		Fixtures.contact(c, "Zoe", "Martin", "Acme");
		Fixtures.contact(c, "Anna", "Bernard", "Initech");

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView lv = (ListView) home.findViewById(R.id.lvHomePopBook);
		shadowOf(lv).populateItems();

		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Anna Bernard", ((TextView) lv.getChildAt(0).findViewById(R.id.tvPopBookListName)).getText().toString());
		assertEquals("B", ((TextView) lv.getChildAt(0).findViewById(R.id.separator)).getText().toString());
		assertEquals("Zoe Martin", ((TextView) lv.getChildAt(1).findViewById(R.id.tvPopBookListName)).getText().toString());
	}

	@Test
	public void firstRunShowsTheEulaAndDecliningClosesTheApp() throws Exception {
		Fixtures.reset(false);

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula instanceof Eula);
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(home.isFinishing());
	}
}
