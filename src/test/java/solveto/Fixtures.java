package solveto;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import me.solveto.app.R;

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
}
