/*
 * Maps PersonalCard objects to and from rows of the personal_cards table, using the database
 * handle inherited from DAOBase through one shared instance. buildCard turns a card into column
 * values for create and update, and cursorToPersonalCard turns the current cursor row back into a
 * card for get, getLast and getAll. setUID writes a server uid onto a row found by _id, after
 * which get and exists can find that row by card_server_id.
 */
package solveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import solveto.utils.Utils;

/**
 * Data access for the "personal_cards" table. Rows are matched by card_server_id for lookup, by
 * _id for delete, and for update by _id where the card has one (cards saved offline share the
 * empty uid), else by card_server_id.
 */
public class DAOPersonalCard extends DAOBase{
	/**
	 * Every query selects these columns, and cursorToPersonalCard reads them by name, so a column
	 * it reads that is missing here makes getColumnIndex return -1.
	 */
	private String[] allColumns = { "_id", "fname", "lname", "company",
			"title", "cellphone", "homephone", "mail1",
			"mail2", "address", "postal_code", "city",
			"country", "website", "twitter", "skype",
			"tagline","department", "card_server_id", "facebook",
			"linkedin","facebook_uid", "linkedin_uid", "private_values",
			"custom_values", "has_media", "updated",
			"front_url", "back_url","physical_existence",
			"card_id", "media_url", "updated_at" };

	/**
	 * Created lazily by getInstance and then shared, so every caller works through the same
	 * DAOBase database handle.
	 */
	private static DAOPersonalCard INSTANCE = null;

	private DAOPersonalCard(Context context) {
		super(context);
	}

	/**
	 * Synchronized so two threads cannot both see null and create two instances; the context of
	 * the first call is the one kept, and later contexts are ignored.
	 */
	synchronized public static DAOPersonalCard getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new DAOPersonalCard(context);
		}
		return INSTANCE;
	}

	/**
	 * Managing the request to a personal card in db
	 * @param card
	 */
	public void create(PersonalCard card) {
		// A null card is ignored without any error, and no id is handed back to the caller.
		if (card != null){
			db.insert("personal_cards", null, buildCard(card));
		}
	}

	/**
	 * Getting a personal card
	 * @param card
	 * @return
	 */
	public PersonalCard get(PersonalCard card) {
		PersonalCard res = null;
		if (card != null) {
			// The uid is bound as a parameter instead of being concatenated, so its text needs no
			// quoting.
			String strFilter = "card_server_id=?";
			String[] filterArgs = new String[] { String.valueOf(card.getUID()) };
			Cursor cursor = db.query("personal_cards", allColumns, strFilter, filterArgs, null, null, null);
			if (cursor != null) {
				// If several rows share the uid, only the first row returned is used.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					res = cursorToPersonalCard(cursor);
				}
				cursor.close();
			}
		}
		return res;
	}
	
	public PersonalCard getLast () {
		PersonalCard res = null;
		// Sorts by _id descending with a limit of "1", so the row with the highest _id is
		// returned, or null when the table is empty.
		Cursor cursor = db.query("personal_cards", allColumns, null, null, null, null, "_id DESC", "1");
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				res = cursorToPersonalCard(cursor);
			}
			cursor.close();
		}
		return res;
	}

	public boolean exists(String cardServerId)
	{
		// A null id gives false without querying; otherwise the cursor is closed on both the found
		// and the not-found path.
		if (cardServerId != null) {
			String strFilter = "card_server_id=?";
			String[] filterArgs = new String[] { cardServerId };
			Cursor cursor = db.query("personal_cards", allColumns, strFilter, filterArgs, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					cursor.close();
					return true;
				}
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Update a personal card in db
	 * @param card
	 */
	public void update(PersonalCard card) {
		if (card != null) {
			// The row is chosen by the local _id when the card has one, else by its uid. For
			// example, a card with idDB 7 updates where "_id=?" is "7", and a card with no idDB
			// but uid "abc" updates where card_server_id is "abc".
			String strFilter = card.getIdDB() != null ? "_id=?" : "card_server_id=?";
			String[] filterArgs = new String[] { String.valueOf(card.getIdDB() != null ? card.getIdDB() : card.getUID()) };
			// buildCard writes every mapped column, card_server_id included, so this overwrites
			// the stored uid with the card's current one.
			ContentValues args = buildCard(card);
			db.update("personal_cards", args, strFilter, filterArgs);
		}
	}

	/**
	 * Gives a card saved offline the uid that the server gave it.
	 */
	public void setUID(PersonalCard card, String uid) {
		ContentValues values = new ContentValues();
		values.put("card_server_id", uid);
		// Only card_server_id changes; the row is located by getIdDB, so the card must carry the
		// _id it was loaded with.
		db.update("personal_cards", values, "_id=?", new String[] { String.valueOf(card.getIdDB()) });
	}

	/**
	 * Delete a personal card from db
	 * @param card
	 */
	public void delete(PersonalCard card) {
		if(card != null){
			// Removes only the row with this _id.
			db.delete("personal_cards", "_id = '" + card.getIdDB() + "'", null);
		}
	}
	
	public void destroyAll() {
		// A null where clause removes every row while keeping the table.
		db.delete("personal_cards", null, null);
	}

	/**
	 * Getting all personal cards created
	 * @return
	 */
	public ArrayList<PersonalCard> getAll(){
		ArrayList<PersonalCard> res = new ArrayList<PersonalCard>();
		// No order is given, so cards come back in the order the query returns them.
		Cursor cursor = db.query("personal_cards", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			PersonalCard card = cursorToPersonalCard(cursor);
			res.add(card);
			cursor.moveToNext();
		}
		cursor.close();
		return res;
	}


	//----------- private function ------------------//

	private ContentValues buildCard(PersonalCard card) {
		//putting all the information to populate our table
		ContentValues values = new ContentValues();
		// Keys are the column names in allColumns; _id is never put, so SQLite assigns it on
		// insert and update never changes it.
		values.put("fname", card.getFirstName());
		values.put("lname", card.getLastName());
		values.put("company", card.getCompany());
		values.put("title", card.getTitle());
		values.put("cellphone", card.getMobilePhone());
		values.put("homephone", card.getSecondPhone());
		values.put("mail1", card.getEmail1());
		values.put("mail2", card.getMail2());
		values.put("address", card.getAddress());
		values.put("postal_code", card.getPostalCode());
		values.put("city", card.getCity());
		values.put("country", card.getCountry());
		values.put("website", card.getWebsite());
		values.put("twitter", card.getTwitter());
		values.put("skype", card.getSkype());
		values.put("tagline", card.getTagline());
		values.put("department", card.getDepartment());
		values.put("facebook", card.isFacebook());
		values.put("linkedin", card.isLinkedin());
		values.put("physical_existence", card.getPhysicalExistence());
		
		// The maps are stored as their toString text, and cursorToPersonalCard parses that text
		// back with Utils.stringToHashMap; a null map is stored as an empty string.
		if(card.getCustomValues() != null)
			values.put("custom_values", card.getCustomValues().toString());
		else
			values.put("custom_values", "");
		
		if(card.getPrivateValues() != null)
			values.put("private_values", card.getPrivateValues().toString());
		else
			values.put("private_values", "");
		
		// media_url is put only when the card has a medium, so an update of a card without one
		// leaves any stored media_url unchanged.
		if(card.getMedium() != null)
			values.put("media_url", card.getMedium().getUrl());
		
		
		values.put("card_server_id", card.getUID());
		values.put("facebook_uid", card.getFacebookUid());
		values.put("linkedin_uid", card.getLinkedinProfileUrl());
		values.put("front_url", card.getUrlFront());
		values.put("back_url", card.getUrlBack());
		values.put("card_id", card.getCardId());
		values.put("updated", card.getUpdated());
		values.put("updated_at", card.getUpdatedAt());

		return values;
	}

	/**
	 * Building a card from a cursor
	 * @param cursor
	 * @return
	 */
	private PersonalCard cursorToPersonalCard(Cursor cursor) {
		// Reads the row the cursor currently points to; the caller positions the cursor and closes
		// it.
		PersonalCard card = new PersonalCard();
		//building the card
		card.setFirstName(cursor.getString(cursor.getColumnIndex("fname")));
		card.setLastName(cursor.getString(cursor.getColumnIndex("lname")));
		card.setCompany(cursor.getString(cursor.getColumnIndex("company")));
		card.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		card.setMobilePhone(cursor.getString(cursor.getColumnIndex("cellphone")));
		card.setSecondPhone(cursor.getString(cursor.getColumnIndex("homephone")));
		card.setMail1(cursor.getString(cursor.getColumnIndex("mail1")));
		card.setMail2(cursor.getString(cursor.getColumnIndex("mail2")));
		card.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		card.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		card.setCity(cursor.getString(cursor.getColumnIndex("city")));
		card.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		card.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));
		card.setSkype(cursor.getString(cursor.getColumnIndex("skype")));
		card.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
		card.setUID(cursor.getString(cursor.getColumnIndex("card_server_id")));
		// Boolean columns are read as integers, so any stored value other than 1 gives false.
		card.setFacebook((cursor.getInt(cursor.getColumnIndex("facebook")) == 1)); //1 is true in sqlite3
		card.setLinkedin((cursor.getInt(cursor.getColumnIndex("linkedin")) == 1)); //same here
		card.setFacebookUid(cursor.getString(cursor.getColumnIndex("facebook_uid")));
		card.setLinkedinProfileUrl(cursor.getString(cursor.getColumnIndex("linkedin_uid")));
		card.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
		card.setTagline(cursor.getString(cursor.getColumnIndex("tagline")));
		card.setCustomValues(Utils.stringToHashMap(cursor.getString(cursor.getColumnIndex("custom_values"))));
		card.setPrivateValues(Utils.stringToHashMap(cursor.getString(cursor.getColumnIndex("private_values"))));
		// The Medium is attached only when media_url is neither null nor empty, so otherwise
		// getMedium() stays null, which matches buildCard skipping media_url for such a card.
		Medium medium = new Medium();
		medium.setUrl(cursor.getString(cursor.getColumnIndex("media_url")));
		if(medium.getUrl() != null && !medium.getUrl().isEmpty())
			card.setMedium(medium);
		card.setUrlFront(cursor.getString(cursor.getColumnIndex("front_url")));
		card.setUrlBack(cursor.getString(cursor.getColumnIndex("back_url")));
		card.setPhysicalExistence(cursor.getInt(cursor.getColumnIndex("physical_existence")) == 1);
		
		card.setCardID(cursor.getInt(cursor.getColumnIndex("card_id")));
		card.setUpdated(cursor.getInt(cursor.getColumnIndex("updated")) == 1);
		card.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
		// Setting the local id lets a later update() match this row by _id.
		card.setIdDB(cursor.getInt(cursor.getColumnIndex("_id")));
		return card;
	}

}
