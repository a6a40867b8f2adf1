package solveto;

import android.app.Application;
import android.content.Context;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import me.solveto.app.R;

import server.StubServer;
import solveto.db.ContactCard;
import solveto.db.DAOBase;
import solveto.db.DAOContactCard;
import solveto.session.UserSession;

/** Shared set-up of the tests: a fresh database and session, the EULA accepted or not. */
public class Fixtures {

	public static Context reset(boolean eulaAccepted) throws Exception {
		// The DAOs keep static instances and one shared helper: each test gets a new database.
		for (String name : new String[] { "solveto.db.DAOContactCard", "solveto.db.DAOGroup",
				"solveto.db.DAOPersonalCard", "solveto.db.DAOCardDesign", "solveto.db.DAOTemplate" }) {
			try {
				Field f = Class.forName(name).getDeclaredField("INSTANCE");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ClassNotFoundException e) {
			}
		}
		Field helper = DAOBase.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		UserSession.email = null;
		UserSession.oauthToken = null;
		UserSession.logged = false;
		// No test reaches the code's own server addresses: without a stand-in server, calls fail here.
		System.setProperty("solveto.server", "http://127.0.0.1:9");
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("eula_" + app.getString(R.string.eula_version), eulaAccepted)
				// The create-account prompt is off ("never") unless a test turns it on.
				.putBoolean("SHOW_CREATE_ACCOUNT", false).commit();
		return app;
	}

	public static ContactCard contact(Context c, String first, String last, String company) {
		ContactCard card = new ContactCard();
		card.setUID(first + last);
		card.setFirstName(first);
		card.setLastName(last);
		card.setCompany(company);
		DAOContactCard dao = DAOContactCard.getInstance(c);
		dao.open();
		dao.createContact(card);
		card = dao.getContactWithUid(card.getUID());
		dao.close();
		return card;
	}

	/** An NDEF tag holding that message: the NFC service that reads it is a stand-in. */
	public static Tag ndefTag(final NdefMessage m) {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class[] { INfcTag.class },
				(o, call, a) -> call.getName().equals("ndefRead") ? m : call.getReturnType() == boolean.class ? (Object) true
						: call.getReturnType() == int.class ? (Object) 0 : null);
		Tag tag = new Tag(new byte[] { 4, 0x12, 0x34, 0x56 }, new int[] { TagTechnology.NDEF }, new Bundle[] { new Bundle() }, 1, 0L, service);
		// Robolectric's connect() leaves this unset.
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return tag;
	}

	/** A stand-in server on a free port, which the app is pointed at. */
	public static StubServer server() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty("solveto.server", server.baseUrl());
		return server;
	}

	/** Anna of the stand-in server's data is signed in. */
	public static void logInAnna() {
		UserSession.email = "anna@example.com";
		UserSession.oauthToken = "anna-token";
		UserSession.logged = true;
	}
}
