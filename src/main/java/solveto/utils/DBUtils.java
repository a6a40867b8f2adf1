package solveto.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the database schema upgrades.
 */
public class DBUtils {

	/**
	 * @return the column names of a table, in a list that can be changed
	 */
	public static List<String> getColumns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			columns.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return columns;
	}

	public static String join(List<String> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
