/*
 * Drives HomeActivity under Robolectric through each way a contact's card can arrive: an NDEF tag,
 * an NDEF messages extra, an ISO-DEP smart card, the app's own push message, and a VIEW link. Each
 * test checks that ContactCardActivity is started with the contact and a "wait" extra. Two shadows
 * replace the geocoder and the IsoDep transport. Before each test, setUp resets the fixtures,
 * starts the server, fixes the device id and a GPS location, loads the test photo and clears the
 * card's files; tearDown stops the server. Work done off the main thread is awaited by polling:
 * popped waits for the front picture file and then reads the stored contact from the DAO.
 */
package solveto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.solveto.app.R;
import server.StubServer;
import solveto.Fixtures;
import solveto.db.ContactCard;
import solveto.db.DAOContactCard;
import solveto.db.DAOPersonalCard;
import solveto.db.PersonalCard;

/** Receiving a contact's card at the home: NDEF tag, MPCOS smart card, Beam, QR link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ReceiveCardTest.Place.class, ReceiveCardTest.SmartCard.class })
public class ReceiveCardTest {
	private static final int RED = 0xFFC81E1E; // the left half of photo.jp2 (8x8, lossless)

	/** The geocoder: every place is Lyon. */
	@Implements(Geocoder.class)
	public static class Place {
		/**
		 * Ignores the coordinates and the max count and returns a single French-locale address, so
		 * the place stored for any location reads "Lyon, France".
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.FRANCE);
			a.setLocality("Lyon");
			a.setCountryName("France");
			return Collections.singletonList(a);
		}
	}

	/** The MPCOS card on the reader: its application's files by id, for SELECT and READ BINARY. */
	@Implements(IsoDep.class)
	public static class SmartCard extends ShadowIsoDep {
		/**
		 * Static because the test fills it before the Tag and its IsoDep shadow exist; null stands
		 * for a card without the application, so a SELECT by name fails on it.
		 */
		static Map<Integer, byte[]> files;
		/**
		 * The file found by the latest SELECT by id; READ BINARY reads from it.
		 */
		private byte[] file;

		@Implementation
		protected byte[] transceive(byte[] a) {
			// ISO 7816 status words: 90 00 for success and 6A 82 for file not found.
			byte[] ok = { (byte) 0x90, 0 }, none = { 0x6A, (byte) 0x82 };
			// INS A4 with P1 = 4 is a SELECT by name; it succeeds whatever name is sent, as long
			// as files is set.
			if (a[1] == (byte) 0xA4 && a[2] == 4)
				return files != null ? ok : none;
			// Any other SELECT takes the file id from the two data bytes after CLA, INS, P1, P2
			// and Lc. For example, 01 01 gives 0x0101, the vCard file; an absent id leaves file
			// null and answers 6A 82.
			if (a[1] == (byte) 0xA4)
				return (file = files.get((a[5] & 0xFF) << 8 | a[6] & 0xFF)) != null ? ok : none;
			// Every other command is treated as READ BINARY: P1 and P2 give a big-endian offset,
			// and byte 4 (Le) gives the count.
			int at = (a[2] & 0xFF) << 8 | a[3] & 0xFF;
			// Takes Le bytes plus two extra slots that the status then overwrites; a range past
			// the end of the file is zero-padded by copyOfRange. For example, offset 0 with Le 2
			// returns the two length bytes written by framed, then 90 00.
			byte[] r = Arrays.copyOfRange(file, at, at + (a[4] & 0xFF) + 2);
			System.arraycopy(ok, 0, r, r.length - 2, 2);
			return r;
		}
	}

	private StubServer server;
	private Context app;
	private byte[] photo;

	@Before
	public void setUp() throws Exception {
		app = Fixtures.reset(true);
		// Makes the package manager report NFC support for the activity under test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		server = Fixtures.server();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.76);
		here.setLongitude(4.84);
		// Registers the location under whichever provider getBestProvider picks for a default
		// Criteria, so a lookup through that same provider finds 45.76, 4.84; the NDEF test
		// asserts this latitude.
		shadowOf(lm).setLastKnownLocation(lm.getBestProvider(new Criteria(), false), here);
		photo = Files.readAllBytes(Paths.get("src/test/resources/solveto/photo.jp2"));
		// Reset so that a test which doesn't fill the card sees one without the application, as
		// aCardThatCantBeReadShowsCardUnreadable needs.
		SmartCard.files = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anNdefTagGivesTheContactWithPlaceAndPhotoCompletedByTheServer() throws Exception {
		// A card's NDEF message: its link (smart poster), a vCard without UID, the JPEG 2000 photo.
		NdefRecord link = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
				new NdefMessage(NdefRecord.createUri("https://www.cardshare.example/cards/qrcode/a1b2c3d4/cloudpage")).toByteArray());
		// The vCard has no UID, yet the screen must get a1b2c3d4, the path segment of the
		// smart-poster link. The title, which no record carries, is expected from the server's
		// reply.
		NdefMessage m = new NdefMessage(link, record("vcard", "BEGIN:VCARD\nN:Martin;Anna\nEND:VCARD\n".getBytes()),
				record("jpeg", photo));
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// newIntent delivers the intent to the already set-up activity, as a tag scanned while the
		// home is in front would be.
		home.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Fixtures.ndefTag(m)));

		assertContactScreen(home.get(), "a1b2c3d4");
		ContactCard c = popped("a1b2c3d4");
		assertEquals("Lyon, France", c.getPlace());
		assertEquals(45.76, c.getLattitude(), 0.001);
		assertEquals("Engineer", c.getTitle());
		// A RED top-left pixel shows that the JPEG 2000 record was decoded and saved under the
		// uid.
		assertEquals(RED, photoPixel("a1b2c3d4"));
	}

	@Test
	public void aStandardVCardGivesItsNameAndCompanyOffline() throws Exception {
		// With no active network, the contact must still be stored from the vCard alone, so this
		// test polls the DAO instead of waiting on popped's front picture.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NdefMessage m = new NdefMessage(record("vcard",
				"BEGIN:VCARD\r\nN:Martin;Anna;Marie;Dr.\r\nORG:Acme;\r\nUID:a1b2c3d4\r\nEND:VCARD\r\n".getBytes()));
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { m }));

		assertContactScreen(home.get(), "a1b2c3d4");
		DAOContactCard dao = DAOContactCard.getInstance(app);
		ContactCard c = null;
		// Polls up to 200 times at 25 ms, about 5 s. Holding the dao's lock keeps this
		// open/get/close from interleaving with other code that synchronizes on the same instance.
		for (int i = 0; i < 200 && c == null; i++) {
			Thread.sleep(25);
			synchronized (dao) {
				dao.open();
				c = dao.getContactWithUid("a1b2c3d4");
				dao.close();
			}
		}
		// If no contact appeared in time, c is still null and the test fails here.
		assertEquals("Anna Martin Acme", c.getFirstName() + " " + c.getLastName() + " " + c.getCompany());
	}

	@Test
	public void anMpcosCardGivesTheContactAndItsPhoto() throws Exception {
		// Id 0x0101 holds the vCard and 0x0102 the photo, each behind its two-byte length.
		SmartCard.files = new HashMap<Integer, byte[]>();
		SmartCard.files.put(0x0101, framed("BEGIN:VCARD\nN:Martin;Anna\nUID:a1b2c3d4\nEND:VCARD\n".getBytes()));
		SmartCard.files.put(0x0102, framed(photo));
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// After setup, HomeActivity must have enabled itself on the adapter for foreground
		// dispatch.
		assertSame(home.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
		home.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, smartCard()));

		assertContactScreen(home.get(), "a1b2c3d4");
		assertEquals("Anna", popped("a1b2c3d4").getFirstName());
		assertEquals(RED, photoPixel("a1b2c3d4"));
	}

	@Test
	public void aCardThatCantBeReadShowsCardUnreadable() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// files is still null here, so the SELECT of the application answers 6A 82.
		home.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, smartCard()));

		assertEquals(app.getString(R.string.card_unreadable), ShadowToast.getTextOfLatestToast());
		// No screen is started for an unreadable card.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void myBeamedCardIsReceivedAsTheContact() throws Exception {
		PersonalCard mine = new PersonalCard();
		mine.setUID("e5f6a7b8");
		mine.setFirstName("Paul");
		mine.setLastName("Durand");
		mine.setCompany("Acme");
		mine.setLinkedin(true);
		mine.setLinkedinProfileUrl("http://www.linkedin.com/in/pauldurand");
		DAOPersonalCard dao = DAOPersonalCard.getInstance(app);
		dao.open();
		// The user's own card must be stored first, because the push callback builds its message
		// from it.
		dao.create(mine);
		dao.close();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Calls the push callback that HomeActivity registered and feeds its message back in as a
		// received one, so the contact gets the same uid, names and profile URL.
		NdefMessage m = shadowOf(NfcAdapter.getDefaultAdapter(app)).getNdefPushMessageCallback().createNdefMessage(null);
		home.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { m }));

		assertContactScreen(home.get(), "e5f6a7b8");
		ContactCard c = popped("e5f6a7b8");
		assertEquals("Paul Durand Acme", c.getFirstName() + " " + c.getLastName() + " " + c.getCompany());
		assertEquals("http://www.linkedin.com/in/pauldurand", c.getLinkedinProfileUrl());
	}

	@Test
	public void aQrLinkGivesTheContactFromTheServerOnTheWaitingContactScreen() throws Exception {
		// The link's path is the uid followed by "cloudpage"; the next test shows that the same
		// path without that last segment starts nothing.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.cardshare.example/cards/qrcode/a1b2c3d4/cloudpage"))).setup().get();

		Intent wait = assertContactScreen(home, "a1b2c3d4");
		assertEquals("Anna Martin", popped("a1b2c3d4").getName());
		// The screen waits for the contact's broadcast, which the pop sends once it is completed.
		ContactCardActivity screen = Robolectric.buildActivity(ContactCardActivity.class, wait).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pbContactCard).getVisibility());
		// The action is "solveto.contact." plus the uid; idling the main looper delivers it to the
		// screen's receiver.
		app.sendBroadcast(new Intent("solveto.contact.a1b2c3d4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, screen.findViewById(R.id.pbContactCard).getVisibility());
		assertEquals("Anna Martin", ((TextView) screen.findViewById(R.id.tvContactName)).getText().toString());
	}

	@Test
	public void aQrLinkOfAnotherFormIsIgnored() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.cardshare.example/cards/qrcode/a1b2c3d4"))).setup().get();

		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private static NdefRecord record(String type, byte[] payload) {
		// Builds an external-type record with an empty id, whose type is the fixed prefix followed
		// by the given name.
		return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, ("urn:nfc:ext:solveto:" + type).getBytes(), new byte[0], payload);
	}

	private static Tag smartCard() {
		// A mock tag with a four-byte id and the ISO-DEP technology with empty extras; IsoDep
		// calls on it are answered by SmartCard.
		return Tag.createMockTag(new byte[] { 4, 0x12, 0x34, 0x56 }, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
	}

	/** A file of the smart card: its length on 2 bytes, then its data. */
	private static byte[] framed(byte[] data) {
		// Big-endian length first: for 300 bytes of data, f starts with 0x01, 0x2C.
		byte[] f = new byte[data.length + 2];
		f[0] = (byte) (data.length >> 8);
		f[1] = (byte) data.length;
		System.arraycopy(data, 0, f, 2, data.length);
		return f;
	}

	private static Intent assertContactScreen(HomeActivity home, String uid) {
		Intent i = shadowOf(home).getNextStartedActivity();
		// Fails with a NullPointerException instead of an assertion message when no activity was
		// started.
		assertEquals("solveto.activities.ContactCardActivity", i.getComponent().getClassName());
		assertEquals(uid, ((ContactCard) i.getSerializableExtra("contact")).getUID());
		assertTrue(i.hasExtra("wait"));
		return i;
	}

	private int photoPixel(String uid) throws Exception {
		// The photo is saved in the app's files directory under the bare uid; pixel (0, 0) is the
		// top-left one.
		byte[] png = Files.readAllBytes(app.getFileStreamPath(uid).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
	}

	/** The contact stored, once the pop is answered and its card's front picture downloaded. */
	private ContactCard popped(String uid) throws Exception {
		// The front picture is the last thing stored, so its file existing marks the pop as
		// completed.
		File front = app.getFileStreamPath(uid + "_front.jpg");
		for (int i = 0; i < 200 && !front.exists(); i++) {
			// Idling the main looper each round lets callbacks posted by background work run; 200
			// rounds of 50 ms allow about 10 s before assertTrue fails.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(front.exists());
		DAOContactCard dao = DAOContactCard.getInstance(app);
		dao.open();
		ContactCard c = dao.getContactWithUid(uid);
		dao.close();
		return c;
	}
}
