/*
 * Calls each API class against the server started by Fixtures.server and parses the replies with
 * ResponseParser and JSONParser, checking the result codes the app relies on. Every test starts
 * from reset fixtures, and tearDown clears the solveto.server system property and stops the
 * server. The card, association, pop and sync tests first log in through Fixtures.logInAnna. Two
 * of them then set UserSession.oauthToken to a bad value to check refusal.
 */
package solveto.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import server.StubServer;
import solveto.Fixtures;
import solveto.db.Card;
import solveto.db.CardDesign;
import solveto.db.ContactCard;
import solveto.db.JSONParser;
import solveto.db.PersonalCard;
import solveto.db.Template;
import solveto.session.UserSession;

/** The API classes and their parsers against the stand-in server, one route family a test. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset(true);
		server = Fixtures.server();
	}

	@After
	public void tearDown() {
		// Clears the property so that a later test does not inherit it.
		System.clearProperty("solveto.server");
		server.stop();
	}

	@Test
	public void accountSignUpSignInAndResetPassword() throws Exception {
		// The codes seen here: 0 for success, 1 for a taken email or a wrong password, 4 for an
		// unknown email on reset.
		Request created = ResponseParser.parseResponse(UserAPI.signUp("bob@example.com", "bob-secret", "1.0"));
		assertEquals(0, created.getCode());
		assertTrue(created.getAuthToken().length() > 0);
		Request taken = ResponseParser.parseResponse(UserAPI.signUp("bob@example.com", "other-secret", "1.0"));
		assertEquals(1, taken.getCode());
		assertTrue(taken.getMessage().startsWith("email "));

		// Signing in again returns the same token that sign-up issued.
		assertEquals(created.getAuthToken(), ResponseParser.parseResponse(UserAPI.signIn("bob@example.com", "bob-secret")).getAuthToken());
		assertEquals(1, ResponseParser.parseResponse(UserAPI.signIn("bob@example.com", "wrong")).getCode());

		assertEquals(0, ResponseParser.parseCode(UserAPI.resetPassword("bob@example.com")));
		assertEquals(4, ResponseParser.parseCode(UserAPI.resetPassword("nobody@example.com")));
	}

	@Test
	public void templatesNewerThanTheClientsAndTheAppVersion() throws Exception {
		// An empty list of known templates returns both templates. Sending the first one with its
		// updated_at returns one, so only templates the client lacks at that version come back.
		ArrayList<Template> all = JSONParser.parseTemplates(TemplateAPI.sync("[]"));
		assertEquals(2, all.size());
		Template first = all.get(0);
		assertTrue(first.getFrontUrl().startsWith(server.baseUrl()));
		JSONArray known = new JSONArray().put(new JSONObject().put("id", first.getServerID()).put("updated_at", first.getUpdatedAt()));
		assertEquals(1, JSONParser.parseTemplates(TemplateAPI.sync(known.toString())).size());

		// The app version is looked up by package name.
		assertEquals("1.0", ResponseParser.parseVersion(AppVersionAPI.getAppVersion("me.solveto.app")));
	}

	@Test
	public void cardsCreateGetResourcesEditDeleteAndRefusals() throws Exception {
		Fixtures.logInAnna();
		PersonalCard card = new PersonalCard();
		card.setFirstName("Anna");
		card.setLastName("Léger");
		card.setMail1("anna@example.com");
		// Creates the card with the design and the five optional arguments null; the returned card
		// carries a server-assigned uid.
		PersonalCard stored = JSONParser.parsePersCard(CardAPI.createCard(card, new CardDesign(), null, null, null, null, null));
		assertFalse(stored.getUID().isEmpty());
		assertEquals("Léger", JSONParser.parseContactCard(CardAPI.getCard(stored.getUID())).getLastName());
		// The card's resource URLs are parsed into the given ContactCard and are absolute on the
		// server's base URL.
		Card withResources = ResponseParser.parseCardResource(CardAPI.getCardResource(stored.getUID()), new ContactCard());
		assertTrue(withResources.getUrlFront().startsWith(server.baseUrl()));

		stored.setMail1("not an email");
		// An invalid email yields 7, a card fetched after deletion yields 4, and a bad token
		// yields 5.
		assertEquals(7, ResponseParser.parseCode(CardAPI.editCard(stored, new CardDesign(), null, null, null, null, null)));
		assertEquals(0, ResponseParser.parseCode(CardAPI.deleteCard(stored)));
		assertEquals(4, ResponseParser.parseCode(CardAPI.getCard(stored.getUID())));
		UserSession.oauthToken = "bad-token";
		assertEquals(5, ResponseParser.parseCode(CardAPI.createCard(card, new CardDesign(), null, null, null, null, null)));
	}

	@Test
	public void associateAPhysicalCardOnce() throws Exception {
		Fixtures.logInAnna();
		// The first association returns 0, a repeat returns 2 and an unknown id returns 4;
		// afterwards the card is readable under its hardware id as its uid.
		assertEquals(0, ResponseParser.parseCode(CardAPI.associateCard("04A224B1C35E80")));
		assertEquals(2, ResponseParser.parseCode(CardAPI.associateCard("04A224B1C35E80")));
		assertEquals(4, ResponseParser.parseCode(CardAPI.associateCard("FFFFFFFF")));
		assertEquals("04A224B1C35E80", JSONParser.parseContactCard(CardAPI.getCard("04A224B1C35E80")).getUID());
	}

	@Test
	public void popAKnownCardAndRefuseAnUnknownOne() throws Exception {
		Fixtures.logInAnna();
		ContactCard contact = new ContactCard();
		contact.setUID("a1b2c3d4");
		contact.setPlace("Paris");
		// One reply carries both the result code and the popped contact's fields.
		String reply = PoppingAPI.sendPop(contact, "nfc");
		assertEquals(0, ResponseParser.parseCode(reply));
		assertEquals("Martin", JSONParser.parseContactCard(reply).getLastName());

		contact.setUID("00000000");
		assertEquals(4, ResponseParser.parseCode(PoppingAPI.sendPop(contact, "nfc")));
	}

	@Test
	public void synchronizeSendsThePoppedCardsAndRefusesABadToken() throws Exception {
		Fixtures.logInAnna();
		ContactCard contact = new ContactCard();
		contact.setUID("a1b2c3d4");
		PoppingAPI.sendPop(contact, "nfc");

		// Synchronizing with empty arrays returns the popped contacts under "cards"; after
		// deleteContact that list is empty.
		JSONObject reply = new JSONObject(SynchronizeAPI.synchronize("[]", "[]"));
		assertEquals(1, reply.getJSONArray("cards").length());
		ArrayList<String> uids = new ArrayList<String>();
		uids.add("a1b2c3d4");
		assertEquals(0, ResponseParser.parseCode(SynchronizeAPI.deleteContact(uids)));
		assertEquals(0, new JSONObject(SynchronizeAPI.synchronize("[]", "[]")).getJSONArray("cards").length());

		UserSession.oauthToken = "bad-token";
		// A bad token makes synchronize return the bare status string "401" instead of JSON.
		assertEquals("401", SynchronizeAPI.synchronize("[]", "[]"));
	}
}
