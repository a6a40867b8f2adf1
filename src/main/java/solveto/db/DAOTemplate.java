/*
 * Stores Template objects in the templates table through one shared instance returned by
 * getInstance. get, exists and update all find rows by server_id, which is concatenated into the
 * filter as a number, while _id is only read back. create inserts without checking for an existing
 * row, and exists lets a caller choose between create and update.
 */
package solveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class DAOTemplate extends DAOBase{
	private static DAOTemplate INSTANCE = null;
	/**
	 * cursorToTemplate reads each of these columns by name.
	 */
	private String[] allColumns = { "_id", "name", "server_id", "updated_at" };

	public DAOTemplate(Context context) {
		super(context);
	}
	
	/**
	 * Synchronized so only one shared instance is created; the first context passed is the one
	 * kept.
	 */
	synchronized public static DAOTemplate getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new DAOTemplate(context);
		}
		
		return INSTANCE;
	}
	
	/**
	 * Managing the request to add a template in db
	 * @param template
	 */
	public void create(Template template) {
		if(template != null){
			ContentValues values = new ContentValues();
			values.put("name", template.getName());
			values.put("server_id", template.getServerID());
			values.put("updated_at", template.getUpdatedAt());
			db.insert("templates", null, values);
		}
	}
	
	/**
	 * Getting a specific template with its server id
	 * @param template
	 * @return the template found
	 */
	public Template get (Template template){
		Template res = null;
		if(template != null){
			// The server id is appended directly to the filter; for example, id 12 gives
			// "server_id=12".
			String strFilter = "server_id=" + template.getServerID();
			Cursor cursor = db.query("templates", allColumns, strFilter, null, null, null, null);
			// Only the first matching row is returned; null means no row has that server id or the
			// template was null.
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				res = cursorToTemplate(cursor);
			}
			cursor.close();
		}
		return res;
	}
	
	public ArrayList<Template> getAll() {
		ArrayList<Template> res = new ArrayList<Template>();
		
		Cursor cursor = db.query("templates", allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Template template = cursorToTemplate(cursor);
			res.add(template);
			cursor.moveToNext();
		}
		cursor.close();
		return res;
	}
	
	/**Check if a template already exists or not
	 * 
	 * @param template to check
	 * @return boolean, yes or no
	 */
	public boolean exists (Template template){
		boolean res = false;
		if (template != null) {
			String strFilter = "server_id=" + template.getServerID();
			Cursor cursor = db.query("templates", allColumns, strFilter, null, null, null, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				res = true;
			}
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Updating a template
	 * @param template
	 */
	public void update(Template template) {
		if(template != null){
			// Only name and updated_at change, while server_id and _id stay as stored.
			String strFilter = "server_id=" + template.getServerID();
			ContentValues args = new ContentValues();
			args.put("name", template.getName());
			args.put("updated_at", template.getUpdatedAt());
	
			db.update("templates", args, strFilter, null);
		}
	}
	
	public void destroyAll() {
		db.delete("templates", null, null);
	}

	private Template cursorToTemplate(Cursor cursor){
		Template res = new Template();
		res.setID(cursor.getInt(cursor.getColumnIndex("_id")));
		res.setName(cursor.getString(cursor.getColumnIndex("name")));
		// server_id is read back as an int, which matches the numeric filter the other methods
		// build.
		res.setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
		res.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
		return res;
	}

}
