/*
 * Tests the link-card screen against a stub server with a logged-in user, feeding it NFC tag
 * intents. ISO-DEP reads go through the smart-card shadow from ReceiveCardTest, which answers from
 * its static files map keyed by file id. link() waits until the screen shows either its linked
 * panel or its error panel.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import me.solveto.app.R;
import server.StubServer;
import solveto.Fixtures;
import solveto.db.DAOPersonalCard;
import solveto.db.PersonalCard;

/** Link a physical card from the home's menu: an MPCOS card or an NDEF tag gives its uid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ReceiveCardTest.SmartCard.class })
public class LinkCardTest {
	private StubServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Fixtures.reset(true);
		// Makes the package manager report that the device has NFC.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		server = Fixtures.server();
		Fixtures.logInAnna();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The home's "link a card" screen, with this card or tag put on the reader. */
	private LinkCardActivity link(Intent tagIntent) throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf(home).clickMenuItem(R.id.action_link_card);
		// The screen is built from the intent the home's menu recorded. The tag then arrives
		// through newIntent, as when a tag is held to an open screen.
		ActivityController<LinkCardActivity> c = Robolectric.buildActivity(LinkCardActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		c.newIntent(tagIntent);
		LinkCardActivity link = c.get();
		// Polls up to 200 times, idling the main looper and then sleeping 20 ms (about 4 s in
		// all), until either panel is visible. It returns in either case, so the caller's
		// assertions decide the outcome.
		for (int i = 0; i < 200 && link.findViewById(R.id.rlCardLinked).getVisibility() != View.VISIBLE
				&& link.findViewById(R.id.llCardLinkedError).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return link;
	}

	private static Intent tag(Tag t) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, t);
	}

	@Test
	public void anMpcosCardIsLinkedStoredAndOpensForEditing() throws Exception {
		// The map is static and shared through ReceiveCardTest.SmartCard, so it is replaced before
		// this test's file goes in.
		ReceiveCardTest.SmartCard.files = new HashMap<Integer, byte[]>();
		byte[] vcard = "BEGIN:VCARD\nUID:04A224B1C35E80\nEND:VCARD\n".getBytes();
		// File 0x0101 holds a two-byte header and then the vCard. The high byte stays 0 and the
		// low byte is the length, 41 for this vCard, so this layout only fits vCards under 256
		// bytes.
		byte[] file = new byte[vcard.length + 2];
		file[1] = (byte) vcard.length;
		System.arraycopy(vcard, 0, file, 2, vcard.length);
		ReceiveCardTest.SmartCard.files.put(0x0101, file);
		LinkCardActivity link = link(tag(Tag.createMockTag(new byte[] { 4, 1 }, new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0L)));

		assertEquals(View.VISIBLE, link.findViewById(R.id.rlCardLinked).getVisibility());
		DAOPersonalCard dao = DAOPersonalCard.getInstance(app);
		dao.open();
		// The uid read from the card is stored as the latest personal card.
		assertEquals("04A224B1C35E80", dao.getLast().getUID());
		dao.close();
		link.findViewById(R.id.tvCardLinkedText).performClick();
		Intent edit = shadowOf(link).getNextStartedActivity();
		assertEquals(EditCardDataActivity.class.getName(), edit.getComponent().getClassName());
		PersonalCard card = (PersonalCard) edit.getSerializableExtra("perso_card");
		assertEquals("04A224B1C35E80", card.getUID());
		// The card handed to the editor already carries its database id, so it was stored before
		// the editor was opened.
		assertNotNull(card.getIdDB());
	}

	@Test
	public void anNdefTagIsLinkedOnceThenRefused() throws Exception {
		// A single external-type record with an empty id, carrying the vCard as its payload.
		NdefMessage m = new NdefMessage(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "urn:nfc:ext:solveto:vcard".getBytes(),
				new byte[0], "BEGIN:VCARD\nUID:04A224B1C35E81\nEND:VCARD\n".getBytes()));
		assertEquals(View.VISIBLE, link(tag(Fixtures.ndefTag(m))).findViewById(R.id.rlCardLinked).getVisibility());

		// The second read of the same tag finds the uid already stored and shows the
		// already-linked error.
		TextView error = (TextView) link(tag(Fixtures.ndefTag(m))).findViewById(R.id.tvCardLinkedError);
		assertEquals(app.getString(R.string.card_linked_already), error.getText().toString());
	}

	@Test
	public void aTagWithoutCardShowsCardUnreadable() throws Exception {
		// This tag offers only NfcA, unlike the ISO-DEP card and the NDEF tag above.
		link(tag(Tag.createMockTag(new byte[] { 4, 1 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0L)));

		assertEquals(app.getString(R.string.card_unreadable), ShadowToast.getTextOfLatestToast());
	}
}
