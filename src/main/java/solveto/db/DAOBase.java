package solveto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Parent of the DAOs: opens the application database through one shared DatabaseOpenHelper.
 * The connection is shared by every DAO and stays open, so close() of one DAO never closes a
 * connection that another DAO is using.
 */
public abstract class DAOBase {
	protected static final String DB_NAME = "solveto.db";
	protected static final int DB_VERSION = 2;
	private static DatabaseOpenHelper helper;
	protected SQLiteDatabase db;
	protected Context context;

	public DAOBase(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public SQLiteDatabase open() {
		synchronized (DAOBase.class) {
			if (helper == null) {
				helper = new DatabaseOpenHelper(context, DB_NAME, DB_VERSION);
			}
			db = helper.getWritableDatabase();
		}
		return db;
	}

	public void close() {
	}
}
