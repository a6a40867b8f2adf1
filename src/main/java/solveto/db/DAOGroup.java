package solveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Data access for the "groups" table and the "group_contact" link table, using the db handle
 * inherited from DAOBase.
 */
public class DAOGroup extends DAOBase{
	private static DAOGroup INSTANCE = null;
	private String[] allColumns = { "_id", "name", "color", "note" };

	public DAOGroup(Context context) {
		super(context);
	}
	
	/**
	 * Lazily creates one shared instance; the context passed on later calls is ignored once
	 * INSTANCE exists. The constructor stays public, so other instances can still be made
	 * directly.
	 */
	synchronized public static DAOGroup getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new DAOGroup(context);
		}
		
		return INSTANCE;
	}
	
	/**
	 * Managing the request to add a group in db
	 * @param group
	 */
	public void create(Group group) {
		// A null group is silently ignored; no id is returned, so the caller's Group keeps
		// whatever id it had.
		if(group != null){
			ContentValues values = new ContentValues();
			values.put("name", group.getName());
			values.put("color", group.getColor());
			values.put("note", group.getNote());
			db.insert("groups", null, values);
		}
	}
	
	/**
	 * Getting all grousp created
	 * @return the liste
	 */
	public ArrayList<Group> getAll(){
		ArrayList<Group> res = new ArrayList<Group>();
		
		Cursor cursor = db.query("groups", allColumns, null, null, null, null, null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Group group = cursorToGroup(cursor);
			res.add(group);
			cursor.moveToNext();
		}
		cursor.close();
		return res;
	}

	/**
	 * Getting a specific group with its id
	 * @param id
	 * @return the group found
	 */
	public Group getGroupWithId (Integer id){
		Group res = null;
		if(id != null){
			// The id is concatenated into the filter, e.g. id 7 gives "_id=7". Returns null when
			// id is null or no row matches.
			String strFilter = "_id=" + id;
			Cursor cursor = db.query("groups", allColumns, strFilter, null, null, null, null);
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				res = cursorToGroup(cursor);
			}
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Update a group in db
	 * @param group
	 */
	public void update(Group group){
		if(group != null){
			// Only name and color are written here; the note is left as stored and changes only
			// through updateNote.
			String strFilter = "_id=" + group.getId();
			ContentValues args = new ContentValues();
			args.put("name", group.getName());
			args.put("color", group.getColor());
	
			db.update("groups", args, strFilter, null);
		}
	}
	/**
	 * Update a note in db
	 * @param group
	 */
	public void updateNote(Group group){
		if(group != null){
			String strFilter = "_id=" + group.getId();
			ContentValues args = new ContentValues();
			args.put("note", group.getNote());
	
			db.update("groups", args, strFilter, null);
		}
	}
	
	/**
	 * Delete a group from db
	 * @param group
	 */
	public void delete(Group group) {
		if(group != null){
			// Removes the group row, then every contact link that points at it, so no
			// group_contact row is left referring to a deleted group.
			db.delete("groups", "_id = '" + group.getId() + "'", null);
			//tant qu'a faire...
			db.delete("group_contact", "id_group = '" + group.getId() + "'", null);
		}
	}
	
	/**
	 * Add a new relation contact-group in db
	 * @param contact
	 * @param group
	 */
	public void addContactToGroup(ContactCard contact, Group group) {
		if(contact != null && group != null){
			ContentValues values = new ContentValues();
			values.put("id_group", group.getId());
			values.put("id_contact", contact.getIdDB());
			// No duplicate check is made here; callers that need one link per pair should check
			// isContactInGroup first.
			db.insert("group_contact", null, values);
		}
	}
	
	/**
	 * Checking if a contact is part of a group already, in the db.
	 * @param contact contact to look for
	 * @param group where to look for
	 * @return True is it already exists
	 */
	public Boolean isContactInGroup(ContactCard contact, Group group){
		Boolean res = false;

		if (contact != null && group != null) {
			String filter = "id_contact=" + contact.getIdDB() + " AND "
					+ "id_group=" + group.getId();

			String[] columns = new String[] { "id_contact" };
			Cursor cursor = db.query("group_contact", columns, filter, null, null, null, null);
				// Any matching link row counts, so duplicates still give true.
				if(cursor.getCount() > 0) {
					res = true;
				}
				cursor.close();
		}
		
		return res;
	}
	
	/**
	 * Get all the groups linked to the contact
	 * @param contact
	 * @return the list of the corresponding groups
	 */
	public ArrayList<Group> getGroupsFromContact (ContactCard contact) {
		ArrayList<Group> res = new ArrayList<Group>();
		if(contact != null) {
			//look for all the group id in the DB
			ArrayList<Integer> ids = getContactGroups(contact);
			//get all the group object corresponding
			for (Integer id : ids) {
				// A link whose group row no longer exists makes getGroupWithId return null, and
				// that null is added to the list.
				res.add(getGroupWithId(id));
			}
		}
		return res;
	}
	
	/**
	 * Getting all the group with which contact is linked to.
	 * @param contact the contact to look for
	 * @return the list of id group
	 */
	private ArrayList<Integer> getContactGroups(ContactCard contact) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		if (contact != null) {
			// Ids come back in cursor order, one per link row, so a duplicated link yields the
			// same group id twice.
			String strFilter = "id_contact=" + contact.getIdDB();
			String[] columns = new String[] { "id_group" };
			Cursor cursor = db.query("group_contact", columns, strFilter, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res.add(cursor.getInt(cursor.getColumnIndex("id_group")));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Deleting the the relation group contact
	 * @param group
	 * @param contact
	 */
	public void deleteContactGroup(Group group, ContactCard contact) {
		if(contact != null && group != null){
			String filter = "id_contact=" + contact.getIdDB() + " AND "
					+ "id_group=" + group.getId();
			db.delete("group_contact", filter, null);
		}
	}
	
	
	/**
	 * Expects the cursor on a valid row that holds all four columns in allColumns.
	 */
	private Group cursorToGroup(Cursor cursor) {

		Group group = new Group();
		group.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		group.setName(cursor.getString(cursor.getColumnIndex("name")));
		group.setColor(cursor.getInt(cursor.getColumnIndex("color")));
		group.setNote(cursor.getString(cursor.getColumnIndex("note")));
		return group;
	}

}
