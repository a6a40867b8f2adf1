/*
 * Defines the SQLite schema for contacts, personal cards, groups, group membership, card designs
 * and templates as shared table and column name constants plus CREATE statements, and builds or
 * upgrades the database through SQLiteOpenHelper. On first creation onCreate runs every CREATE
 * statement. On a version change onUpgrade keeps contact rows by copying the columns shared by the
 * old and new contact tables. It drops and recreates the personal card and card design tables, and
 * reruns the IF NOT EXISTS statements for groups, memberships and templates so their existing rows
 * stay. Several tables reuse the same column constants, so changing one constant changes every
 * table that uses it.
 */
package solveto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import solveto.utils.DBUtils;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	public static final String CONTACT_TABLE_NAME = "popbook";
	public static final String PERSONAL_CARD_TABLE_NAME = "personal_cards";
	public static final String GROUP_TABLE_NAME = "groups";
	public static final String GROUP_CONTACT_TABLE_NAME = "group_contact";
	public static final String TEMPLATES_TABLE_NAME = "templates";
	public static final String CARD_DESIGN_TABLE_NAME = "card_design";
	/**
	 * Every table uses this as its autoincrement key; Android's CursorAdapter expects a column
	 * named _id in the cursors it binds.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CARDSERVERID = "card_server_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MAIL1 = "mail1";
	public static final String COLUMN_MAIL2 = "mail2";
	public static final String COLUMN_FNAME = "fname";
	public static final String COLUMN_LNAME = "lname";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_COMPANY = "company";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_CELLPHONE = "cellphone";
	public static final String COLUMN_HOMEPHONE = "homephone";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_POSTAL_CODE = "postal_code";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_WEBSITE = "website";
	public static final String COLUMN_TWITTER = "twitter";
	public static final String COLUMN_SKYPE = "skype";
	public static final String COLUMN_TAGLINE = "tagline";
	public static final String COLUMN_DEPARTMENT = "department";
	public static final String COLUMN_CARDID = "card_id";
	public static final String COLUMN_PIC_FRONT = "pic_front";
	public static final String COLUMN_PIC_BACK = "pic_back";
	public static final String COLUMN_FRONT_URL = "front_url";
	public static final String COLUMN_BACK_URL = "back_url";
	public static final String COLUMN_FACEBOOK = "facebook";
	public static final String COLUMN_LINKEDIN = "linkedin";
	public static final String COLUMN_UPDATED_AT = "updated_at";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_PHYSICAL_EXISTENCE = "physical_existence";
	public static final String COLUMN_FACEBOOK_UID = "facebook_uid";
	public static final String COLUMN_LINKEDIN_UID = "linkedin_uid";
	public static final String COLUMN_NOTE = "note";
	public static final String COLUMN_FAVORITE = "favorite";
	public static final String COLUMN_PLACE = "place";
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_CONTACT_ID = "id_contact";
	public static final String COLUMN_GROUP_ID = "id_group";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_PRIVATE_VALUES = "private_values";
	public static final String COLUMN_CUSTOM_VALUES = "custom_values";
	public static final String COLUMN_TEMPLATE_ID = "template_id";
	public static final String COLUMN_BACKGROUND_FRONT_URL = "background_front_url";
	public static final String COLUMN_BACKGROUND_BACK_URL = "background_back_url";
	public static final String COLUMN_BACKGROUND_COLOR_FRONT = "background_color_front";
	public static final String COLUMN_BACKGROUND_COLOR_BACK = "background_color_back";
	public static final String COLUMN_HAS_MEDIA = "has_media";
	public static final String COLUMN_UPDATED = "updated";
	public static final String COLUMN_MEDIA_URL = "media_url";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_AREAS = "areas";
	public static final String COLUMN_DESIGNABLE_ID = "designable_id";
	public static final String COLUMN_DESIGNABLE_TYPE = "designable_type";
	public static final String COLUMN_QRCODE_FRONT = "qrcode_front";
	public static final String COLUMN_QRCODE_BACK = "qrcode_back";

	/**
	 * IF NOT EXISTS lets upgradeContacts run this on a database that already has the table without
	 * raising an error. SQLite gives the LONG and BOOLEAN columns NUMERIC affinity, so a
	 * coordinate such as 48.85 is still kept as a real number.
	 */
	private static final String CONTACT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CONTACT_TABLE_NAME + " ("
			+ COLUMN_ID + " integer primary key autoincrement, " + COLUMN_DATE + " TEXT, " + COLUMN_FNAME + " TEXT, "
			+ COLUMN_LNAME + " TEXT, " + COLUMN_COMPANY + " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_CELLPHONE
			+ " TEXT, " + COLUMN_HOMEPHONE + " TEXT, " + COLUMN_MAIL1 + " TEXT, " + COLUMN_MAIL2 + " TEXT, "
			+ COLUMN_ADDRESS + " TEXT, " + COLUMN_POSTAL_CODE + " TEXT, " + COLUMN_CITY + " TEXT, " + COLUMN_COUNTRY
			+ " TEXT, " + COLUMN_WEBSITE + " TEXT, " + COLUMN_TWITTER + " TEXT, " + COLUMN_SKYPE + " TEXT, "
			+ COLUMN_TAGLINE + " TEXT, " + COLUMN_DEPARTMENT + " TEXT, " + COLUMN_CARDID + " TEXT, "
			+ COLUMN_CARDSERVERID + " TEXT, " + COLUMN_FACEBOOK + " BOOLEAN," + COLUMN_LINKEDIN + " BOOLEAN, "
			+ COLUMN_FACEBOOK_UID + " TEXT, " + COLUMN_LINKEDIN_UID + " TEXT," + COLUMN_LONGITUDE + " LONG,"
			+ COLUMN_LATITUDE + " LONG," + COLUMN_NOTE + " TEXT," + COLUMN_FAVORITE + " BOOLEAN," + COLUMN_PLACE
			+ " TEXT," + COLUMN_CUSTOM_VALUES + " TEXT," + COLUMN_HAS_MEDIA + " BOOLEAN," + COLUMN_DELETED
			+ " BOOLEAN," + COLUMN_MEDIA_URL + " TEXT," + COLUMN_UPDATED_AT + " TEXT" + ");";

	/**
	 * Unlike the contact table, card_id is declared INTEGER here. Every upgrade drops this table,
	 * so its rows do not survive a version change.
	 */
	private static final String PERSONAL_CARD_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + PERSONAL_CARD_TABLE_NAME
			+ " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_FNAME + " TEXT, " + COLUMN_LNAME
			+ " TEXT, " + COLUMN_COMPANY + " TEXT, " + COLUMN_TITLE + " TEXT, " + COLUMN_CELLPHONE + " TEXT, "
			+ COLUMN_HOMEPHONE + " TEXT, " + COLUMN_MAIL1 + " TEXT, " + COLUMN_MAIL2 + " TEXT, " + COLUMN_ADDRESS
			+ " TEXT, " + COLUMN_POSTAL_CODE + " TEXT, " + COLUMN_CITY + " TEXT, " + COLUMN_COUNTRY + " TEXT, "
			+ COLUMN_WEBSITE + " TEXT, " + COLUMN_TWITTER + " TEXT, " + COLUMN_SKYPE + " TEXT, " + COLUMN_TAGLINE
			+ " TEXT, " + COLUMN_DEPARTMENT + " TEXT, " + COLUMN_CARDSERVERID + " TEXT, " + COLUMN_FACEBOOK
			+ " BOOLEAN, " + COLUMN_LINKEDIN + " BOOLEAN, " + COLUMN_UPDATED_AT + " TEXT, " + COLUMN_FACEBOOK_UID
			+ " TEXT, " + COLUMN_LINKEDIN_UID + " TEXT," + COLUMN_PRIVATE_VALUES + " TEXT," + COLUMN_CUSTOM_VALUES
			+ " TEXT," + COLUMN_HAS_MEDIA + " BOOLEAN," + COLUMN_UPDATED + " BOOLEAN, " + COLUMN_FRONT_URL + " TEXT,"
			+ COLUMN_BACK_URL + " TEXT," + COLUMN_PHYSICAL_EXISTENCE + " BOOLEAN," + COLUMN_CARDID + " INTEGER,"
			+ COLUMN_MEDIA_URL + " TEXT" + ");";

	/**
	 * Groups keep their name, note and an integer color; membership lives in the separate
	 * group_contact table.
	 */
	private static final String GROUP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + GROUP_TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER primary key autoincrement, " + COLUMN_NAME + " TEXT," + COLUMN_NOTE + " TEXT,"
			+ COLUMN_COLOR + " INTEGER" + ");";

	/**
	 * Links a group and a contact by their _id values. The schema declares no constraint tying
	 * these ids to existing rows.
	 */
	private static final String GROUP_CONTACT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + GROUP_CONTACT_TABLE_NAME
			+ " (" + COLUMN_ID + " INTEGER primary key autoincrement, " + COLUMN_GROUP_ID + " INTEGER,"
			+ COLUMN_CONTACT_ID + " INTEGER" + ");";

	/**
	 * Each row is identified by the pair designable_id and designable_type rather than a single
	 * reference column. Every upgrade drops and recreates this table.
	 */
	private static final String CARD_DESIGN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CARD_DESIGN_TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER primary key autoincrement, " + COLUMN_DESIGNABLE_ID + " INTEGER,"
			+ COLUMN_DESIGNABLE_TYPE + " TEXT, " + COLUMN_AREAS + " TEXT, " + COLUMN_PIC_FRONT + " TEXT, "
			+ COLUMN_QRCODE_FRONT + " TEXT, " + COLUMN_QRCODE_BACK + " TEXT, " + COLUMN_PIC_BACK + " TEXT, "
			+ COLUMN_BACKGROUND_FRONT_URL + " TEXT," + COLUMN_BACKGROUND_BACK_URL + " TEXT," + COLUMN_TEMPLATE_ID
			+ " INTEGER," + COLUMN_BACKGROUND_COLOR_FRONT + " TEXT, " + COLUMN_BACKGROUND_COLOR_BACK + " TEXT" + ");";

	private static final String TEMPLATES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TEMPLATES_TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER primary key autoincrement, " + COLUMN_SERVER_ID + " INTEGER," + COLUMN_NAME
			+ " TEXT," + COLUMN_UPDATED_AT + " TEXT" + ");";

	/**
	 * A null CursorFactory selects the default cursors. SQLiteOpenHelper compares version with the
	 * version stored in the file to decide whether onCreate or onUpgrade runs when the database is
	 * first opened.
	 */
	public DatabaseOpenHelper(Context context, String db_name, int version) {
		super(context, db_name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables declare no references to each other, so the order of these statements does
		// not matter.
		db.execSQL(CONTACT_TABLE_CREATE);
		db.execSQL(PERSONAL_CARD_TABLE_CREATE);
		db.execSQL(GROUP_TABLE_CREATE);
		db.execSQL(GROUP_CONTACT_TABLE_CREATE);
		db.execSQL(CARD_DESIGN_TABLE_CREATE);
		db.execSQL(TEMPLATES_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not read, so every upgrade runs the same steps whatever
		// the versions are. SQLiteOpenHelper runs onUpgrade inside a transaction, so a failing
		// statement rolls the whole upgrade back.
		upgradeContacts(db);
		// Dropping before recreating replaces the old column layout with the current one, and any
		// stored personal cards are discarded.
		db.execSQL("DROP table IF EXISTS " + DatabaseOpenHelper.PERSONAL_CARD_TABLE_NAME + ";");
		db.execSQL(PERSONAL_CARD_TABLE_CREATE);
		// These statements do nothing when the table already exists. A column added to them later
		// would reach only freshly created databases, not upgraded ones.
		db.execSQL(GROUP_TABLE_CREATE);
		db.execSQL(GROUP_CONTACT_TABLE_CREATE);
		db.execSQL("DROP table IF EXISTS " + DatabaseOpenHelper.CARD_DESIGN_TABLE_NAME + ";");
		db.execSQL(CARD_DESIGN_TABLE_CREATE);
		db.execSQL(TEMPLATES_TABLE_CREATE);
	}
	
	private void upgradeContacts(SQLiteDatabase db) {
		// Makes sure the contact table exists so the following RENAME cannot fail on a database
		// that never had it.
		db.execSQL(CONTACT_TABLE_CREATE);
		db.execSQL("ALTER TABLE " + CONTACT_TABLE_NAME + " RENAME TO temp_" + CONTACT_TABLE_NAME + ";");
		// Records the old column names before the new table is created under the original name.
		List<String> tempColumns = DBUtils.getColumns(db, "temp_" + CONTACT_TABLE_NAME);
		// The original name is free after the rename, so this builds the table with the current
		// column list.
		db.execSQL(CONTACT_TABLE_CREATE);
		List<String> columns = DBUtils.getColumns(db, CONTACT_TABLE_NAME);
		// copy only the columns present in both the old and the new table
		columns.retainAll(tempColumns);
		// For example, if the old table had _id,fname,lname and the new one adds note, cols is
		// "_id,fname,lname". The insert copies those three columns and leaves note null. Copying
		// _id keeps each contact's id, so ids already stored in group_contact still match.
		String cols = DBUtils.join(columns, ",");
	    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_" + CONTACT_TABLE_NAME + ";", CONTACT_TABLE_NAME, cols, cols));
	    // The temporary copy is dropped only after all rows have been inserted into the new table.
	    db.execSQL("DROP table temp_" + CONTACT_TABLE_NAME + ";");
	}

}
