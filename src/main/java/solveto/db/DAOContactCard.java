package solveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import solveto.utils.Utils;

/**
 * Data access for the popbook table of scanned contacts, plus the group_contact link table. Most
 * updates locate a row by card_server_id (the UID), while getContactWithId uses the local _id.
 */
public class DAOContactCard extends DAOBase {

    private static DAOContactCard INSTANCE = null;

    /**
     * Every query reads this list. cursorToInvitPopBook looks up each column by name, so a column
     * added to the table must also be listed here.
     */
    private String[] allColumnsPOPBook = { "_id",
            "date",
            "fname",
            "lname",
            "company",
            "title",
            "cellphone",
            "homephone",
            "mail1",
            "mail2",
            "address",
            "postal_code",
            "city",
            "country",
            "website",
            "twitter",
            "skype",
            "tagline",
            "department",
            "card_id",
            "card_server_id",
            "facebook",
            "linkedin",
            "facebook_uid",
            "linkedin_uid",
            "longitude",
            "latitude",
            "note",
            "favorite",
            "place",
            "updated_at",
            "custom_values",
            "has_media",
            "deleted",
            "media_url"};

    public DAOContactCard(Context context) {
        super(context);
    }

    /**
     * Lazily creates one shared instance, synchronized so concurrent first calls cannot create
     * two. The first Context passed in is the one kept.
     */
    public static synchronized DAOContactCard getInstance(Context context) {
        if (INSTANCE == null ) {
            INSTANCE = new DAOContactCard(context);
        }
        return INSTANCE;
    }

    /**
     * Creates a new {@link ContactCard} in the popnbook database without adding the date
     * time stamp automatically.
     *
     * @param contact A {@link ContactCard} object that is to be stored
     *                in the popnbook database.
     */
    public void createContactWithoutDate(ContactCard contact) {
        if(contact != null) {
            ContentValues values = buildContentValuesFromContact(contact);
            values.put("date", contact.getDate());
            values.put("card_id", contact.getCardid());
            values.put("card_server_id", contact.getUID());
            values.put("facebook_uid", contact.getFacebookUid());
            values.put("linkedin_uid",
                    contact.getLinkedinProfileUrl());
            values.put("longitude", contact.getLongitude());
            values.put("latitude", contact.getLattitude());
            values.put("note", contact.getNote());
            // The favorite flag is forced to false on insert, overriding the value set by
            // buildContentValuesFromContact.
            values.put("favorite", false);
            values.put("place", contact.getPlace());

            this.db.insert("popbook", null, values);
        }
    }

    /**
     * Creates a new {@link ContactCard} in the popnbook database.
     *
     * @param contact A {@link ContactCard} object to be stored in the popnbook database.
     */
    public void createContact(ContactCard contact) {
        if(contact != null) {
            Date date = new Date();
            // The date stored is the current local date only, with no time. For example, a contact
            // created on the 5th of March 2021 is stored as "2021-03-05".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            ContentValues values = buildContentValuesFromContact(contact);
            values.put("date", dateFormat.format(date));
            values.put("card_id", contact.getCardid());
            values.put("card_server_id", contact.getUID());
            values.put("longitude", contact.getLongitude());
            values.put("latitude", contact.getLattitude());
            values.put("note", contact.getNote());
            values.put("favorite", false);
            values.put("place", contact.getPlace());

            this.db.insert("popbook", null, values);
        }
    }

    /**
     * Returns the {@link ContactCard} object from the popnbook database
     * by a unique ID.
     *
     * @param id The unique ID of the desired {@link ContactCard}.
     * @return The {@link ContactCard} object that matches the ID or null, if
     *          no {@link ContactCard} could be found.
     */
    public ContactCard getContactWithId(Integer id) {
        ContactCard res = null;
        if(id != null) {
            // Only the numeric id is concatenated into the SQL, so no quoting is needed.
            String strFilter = "_id" + "=" + id;
            Cursor cursor = db.query("popbook", this.allColumnsPOPBook, strFilter, null, null, null, null);
            // Returns null when no row has this id.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursorToInvitPopBook(cursor);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the {@link ContactCard} object from the popnbook databse
     * by a unique UID.
     *
     * @param uid The unique UID of the desired {@link ContactCard} on the server.
     * @return The {@link ContactCard} object that matches the UID or null, if
     *          no {@link ContactCard} could be found.
     */
    public ContactCard getContactWithUid(String uid) {
        ContactCard res = null;
        if(uid != null) {
            String strFilter = "card_server_id" + "=?";
            // The UID is bound as a parameter. If several rows share it, only the first one
            // returned is used.
            Cursor cursor = db.query("popbook", this.allColumnsPOPBook, strFilter, new String[] {uid}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                res = cursorToInvitPopBook(cursor);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Returns an <code>ArrayList</code> of all {@link ContactCard} that are stored
     * in the popnbook database and not marked as deleted.
     *
     * @return An <code>ArrayList</code> of the {@link ContactCard} objects stored
     * in the popnbook database.
     */
    public ArrayList<ContactCard> getAllContact() {
        ArrayList<ContactCard> contacts = new ArrayList<ContactCard>();
        // A NULL deleted column counts as not deleted, so rows written before the flag existed
        // still show up.
        Cursor cursor = db.query("popbook", this.allColumnsPOPBook, "(deleted IS NULL) OR (deleted == 0)", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContactCard contact = cursorToInvitPopBook(cursor);
            contacts.add(contact);
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Returns an <code>ArrayList</code> of all {@link ContactCard} that are marked
     * as deleted in the popnbook database.
     *
     * @return An <code>ArrayList</code> of the deleted {@link ContactCard} objects stored
     * in the popnbook database.
     */
    public ArrayList<ContactCard> getAllDeletedContact() {
        ArrayList<ContactCard> contacts = new ArrayList<ContactCard>();
        // Only rows flagged 1 are returned. NULL and 0 both count as active.
        Cursor cursor = db.query("popbook", this.allColumnsPOPBook, "deleted == 1", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContactCard contact = cursorToInvitPopBook(cursor);
            contacts.add(contact);
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Checks whether a {@link ContactCard} with a certain UID exists in the
     * popnbook database.
     *
     * @param cardUID The UID of {@link ContactCard} to check.
     * @return True, if the {@link ContactCard} exists. Otherwise, false.
     */
    public boolean contactExists(String cardUID) {
        if (cardUID != null) {
            String strFilter = "card_server_id" + "=?";
            Cursor cursor = db.query("popbook", this.allColumnsPOPBook, strFilter, new String[] {cardUID}, null, null, null);
            // The cursor is null-checked here, unlike in the other queries. A null cursor yields
            // false.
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
     * Updates a {@link ContactCard} object in the popnbook database.
     *
     * @param contact The {@link ContactCard} to update, identified by its UID.
     */
    public void updateContact(ContactCard contact) {
        if(contact != null) {
            String strFilter = "card_server_id" + "=?";
            // The whole row is rewritten from the contact, except for date, card_id,
            // card_server_id, coordinates, note and place. favorite is overwritten with the
            // contact's current value.
            ContentValues args = buildContentValuesFromContact(contact);
            // String.valueOf turns a null UID into the text "null", so the filter then matches no
            // real UID rather than throwing.
            this.db.update("popbook", args, strFilter, new String[] {String.valueOf(contact.getUID())});
        }
    }

    /**
     * Updates the place of a {@link ContactCard}
     * in the popnbook database.
     *
     * @param cardUID The UID of {@link ContactCard}
     *                to identify the object in the databse.
     * @param place A String that describes the place
     *              where the {@link ContactCard} has been scanned in.
     */
    public void updateContactPlace(String cardUID, String place) {
        if(cardUID != null) {
            String strFilter = "card_server_id" + "=?";
            ContentValues args = new ContentValues();
            args.put("place", place);
            this.db.update("popbook", args, strFilter, new String[] {cardUID});
        }
    }

    /**
     * Updates the linkedin profile URL of a {@link ContactCard}
     * in the popnbook database.
     *
     * @param cardUID The UID of {@link ContactCard}
     *                to identify the object in the databse.
     * @param linkedinUrl A String that describes the linkedin profile URL
     *                of the contact.
     */
    public void updateContactLinkedinUrl(String cardUID, String linkedinUrl) {
        if(cardUID != null) {
            String strFilter = "card_server_id" + "=?";
            ContentValues args = new ContentValues();
            args.put("linkedin_uid", linkedinUrl);
            this.db.update("popbook", args, strFilter, new String[] {cardUID});
        }
    }

    /**
     * Updates the note of a {@link ContactCard} in the popnbook database.
     *
     * @param cardUID The UID of {@link ContactCard}
     *                to identify the object in the databse.
     * @param note A String containing the new note of the {@link ContactCard}.
     */
    public void updateContactNote(String cardUID, String note) {
        if(cardUID != null) {
            String strFilter = "card_server_id" + "=?";
            ContentValues args = new ContentValues();
            args.put("note", note);
            this.db.update("popbook", args, strFilter, new String[] {cardUID});
        }
    }

    /**
     * Updates the Facebook UID of a {@link ContactCard}
     * in the popnbook database.
     *
     * @param cardUID The UID of {@link ContactCard}
     *                to identify the object in the databse.
     * @param facebookId A String that describes the Facebook UID
     *                of the contact.
     */
    public void updateContactFacebookUid(String cardUID, String facebookId) {
        if(cardUID != null) {
            String strFilter = "card_server_id" + "=?";
            ContentValues args = new ContentValues();
            args.put("facebook_uid", facebookId);
            this.db.update("popbook", args, strFilter, new String[] {cardUID});
        }
    }

    /**
     * Updates the favorite status of a {@link ContactCard}
     * in the popnbook database.
     *
     * @param contact The {@link ContactCard}, which must be updated.
     *                The object has to contain the information to identify
     *                the {@link ContactCard} in the database and new favorite state.
     */
    public void updateFavorite(ContactCard contact) {
        if(contact != null) {
            String strFilter = "card_server_id" + "=?";
            ContentValues args = new ContentValues();
            args.put("favorite", (contact.getFavorite()));
            // Only the favorite column changes, which leaves other local edits untouched.
            this.db.update("popbook", args, strFilter, new String[] {String.valueOf(contact.getUID())});
        }
    }

    /**
     * Deletes the given {@link ContactCard} from the popnbook database.
     *
     * @param contactToDelete The {@link ContactCard}, which must be deleted.
     *                        The object has to contain the information to identify
     *                        the {@link ContactCard} in the database.
     */
    public void deleteContact(ContactCard contactToDelete) {
        if(contactToDelete != null) {
            // The popbook row is removed by UID, but its group links are removed by the local _id.
            // A contact whose getIdDB is unset leaves its group_contact rows behind.
            db.delete("popbook", "card_server_id" + " = ?", new String[] {String.valueOf(contactToDelete.getUID())});
            db.delete("group_contact", "id_contact" + " = '" + contactToDelete.getIdDB() + "'", null );
        }
    }


    /**
     * Deletes all {@link ContactCard} from the popnbook database which have been marked
     * to be deleted.
     */
    public void deleteContactsDeleted() {
        // As deleteContact does, the group_contact rows of the removed contacts go too.
        db.delete("group_contact", "id_contact IN (SELECT _id FROM popbook WHERE deleted = 1)", null);
        db.delete("popbook", "deleted" + " = 1", null);
    }

    /**
     * Creates a {@link Group} object with all corresponding {@link ContactCard} objects.
     *
     * @param group The {@link Group} object for which all {@link ContactCard} must be
     *              loaded from the database. Must contain the database id, at least.
     * @return The complete {@link Group} object created by using the database
     *         and the group which was commited as the parameter.
     */
    public Group getContactsFromGroup(Group group) {
        // A null group is returned as null. Contacts are appended to those already in the group,
        // so calling this twice adds duplicates.
        if(group != null) {
            ArrayList<Integer> ids = getGroupContacts(group);
            for(int i = 0; i < ids.size(); i++) {
                group.addContact(getContactWithId(ids.get(i)));
            }
            return group;
        } else {
            return group;
        }
    }

    /**
     * Returns all ids of all {@link ContactCard} objects which belong
     * to a {@link Group}.
     *
     * @param group The {@link Group} for which the IDs of the corresponding
     *              {@link ContactCard} objects must be returned.
     * @return          An {@link ArrayList} of {@link Integer} that contains
     *                  all ids of corresponding {@link ContactCard} objects.
     */
    private ArrayList<Integer> getGroupContacts(Group group) {
        ArrayList<Integer> res = new ArrayList<>();
        // The group id is concatenated as a number, and an id with no links returns an empty list.
        // Links to contacts deleted, or flagged deleted, are left out.
        String strFilter = "id_group"+"=" + group.getId()
                + " AND id_contact IN (SELECT _id FROM popbook WHERE (deleted IS NULL) OR (deleted == 0))";
        Cursor cursor = this.db.query("group_contact",
                new String[] {"id_contact"},
                strFilter, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            res.add(cursor.getInt(
                    cursor.getColumnIndex("id_contact")));
            cursor.moveToNext();
        }
        cursor.close();
        return res;
    }

    /**
     * Builds the columns shared by insert and full update. date, card_id, card_server_id,
     * coordinates, note and place are left out and set by the callers where needed.
     */
    private ContentValues buildContentValuesFromContact(ContactCard contact){
        ContentValues values = new ContentValues();
        values.put("fname", contact.getFirstName());
        values.put("lname", contact.getLastName());
        values.put("company", contact.getCompany());
        values.put("title", contact.getTitle());
        values.put("cellphone", contact.getMobilePhone());
        values.put("homephone", contact.getSecondPhone());
        values.put("mail1", contact.getEmail1());
        values.put("mail2", contact.getMail2());
        values.put("address", contact.getAddress());
        values.put("postal_code", contact.getPostalCode());
        values.put("city", contact.getCity());
        values.put("country", contact.getCountry());
        values.put("website", contact.getWebsite());
        values.put("twitter", contact.getTwitter());
        values.put("skype", contact.getSkype());
        values.put("tagline", contact.getTagline());
        values.put("department", contact.getDepartment());
        values.put("facebook", contact.isFacebook());
        values.put("favorite", contact.getFavorite());
        values.put("linkedin", contact.isLinkedin());
        values.put("facebook_uid", contact.getFacebookUid());
        values.put("linkedin_uid", contact.getLinkedinProfileUrl());
        values.put("updated_at", contact.getUpdatedAt());
        values.put("deleted", contact.getDeleted());
        // Missing custom values are stored as "", which cursorToInvitPopBook passes to
        // Utils.stringToHashMap when reading back.
        if(contact.getCustomValues() != null) {
            values.put("custom_values", contact.getCustomValues().toString());
        } else {
            values.put("custom_values", "");
        }
        // media_url is omitted when there is no medium. On update, the old URL then stays in
        // place.
        if (contact.getMedium() != null){
            values.put("media_url", contact.getMedium().getUrl());
        }
        return values;
    }

    /**
     * Maps the current cursor row to a ContactCard. The cursor must be on a valid row that
     * includes every column in allColumnsPOPBook.
     */
    private ContactCard cursorToInvitPopBook(Cursor cursor) {
        ContactCard contact = new ContactCard();

        contact.setIdDB(cursor.getInt(cursor.getColumnIndex("_id")));
        contact.setDate(cursor.getString(cursor.getColumnIndex("date")));
        contact.setFirstName(cursor.getString(cursor.getColumnIndex("fname")));
        contact.setLastName(cursor.getString(cursor.getColumnIndex("lname")));
        contact.setCompany(cursor.getString(cursor.getColumnIndex("company")));
        contact.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        contact.setMobilePhone(cursor.getString(cursor.getColumnIndex("cellphone")));
        contact.setSecondPhone(cursor.getString(cursor.getColumnIndex("homephone")));
        contact.setMail1(cursor.getString(cursor.getColumnIndex("mail1")));
        contact.setMail2(cursor.getString(cursor.getColumnIndex("mail2")));
        contact.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        contact.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        contact.setCity(cursor.getString(cursor.getColumnIndex("city")));
        contact.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        contact.setTwitter(cursor.getString(cursor.getColumnIndex("twitter")));
        contact.setSkype(cursor.getString(cursor.getColumnIndex("skype")));
        contact.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
        contact.setCardid(cursor.getString(cursor.getColumnIndex("card_id")));
        contact.setUID(cursor.getString(cursor.getColumnIndex("card_server_id")));
        // Booleans are stored as integers. Only 1 reads back as true, and a NULL reads as 0, which
        // is false.
        contact.setFacebook(cursor.getInt(cursor.getColumnIndex("facebook"))==1);
        contact.setLinkedin(cursor.getInt(cursor.getColumnIndex("linkedin"))==1);
        contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite"))==1);
        contact.setFacebookUid(cursor.getString(cursor.getColumnIndex("facebook_uid")));
        contact.setLinkedinProfileUrl(cursor.getString(cursor.getColumnIndex("linkedin_uid")));
        // getDouble returns 0.0 for a NULL coordinate, so a missing location reads back as 0,0.
        contact.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        contact.setLattitude(cursor.getDouble(cursor.getColumnIndex(("latitude"))));
        contact.setNote(cursor.getString(cursor.getColumnIndex("note")));
        contact.setPlace(cursor.getString(cursor.getColumnIndex("place")));
        contact.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
        contact.setTagline(cursor.getString(cursor.getColumnIndex("tagline")));
        contact.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
        contact.setCustomValues(Utils.stringToHashMap(
                cursor.getString(cursor.getColumnIndex("custom_values"))));
        contact.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted"))==1);
        Medium medium = new Medium();
        medium.setUrl(cursor.getString(cursor.getColumnIndex("media_url")));
        // A Medium is attached only when the URL is non-empty, so a NULL or "" media_url gives a
        // contact without a medium.
        if(medium.getUrl() != null && !medium.getUrl().isEmpty()) {
            contact.setMedium(medium);
        }
        return contact;
    }

}
