/*
 * Keeps registration form data in the REGISTRATION table of the shared application database.
 * saveRegistrationForm writes only the city id, phone prefix, phone and legal flag, and
 * getRegistrationForm reads those four back from the first row into a RegistrationForm. Unlike the
 * profile table, rows are not cleared before saving. A save with an existing phone replaces that
 * row through CONFLICT_REPLACE, while a different phone adds another row.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.RegistrationForm;

/**
 * Table with the data of the registration form
 */
public class DbRegistrationHelper extends AbstractHelper {

	public static final String TABLE_REGISTRATION = "REGISTRATION";

	public static final String REG_COUNTRY_ID = "country_id";

	public static final String REG_REGION_ID = "region_id";

	public static final String REG_CITY_ID = "city_id";

	public static final String REG_PHONE_PREFIX = "phone_prefix";

	public static final String REG_PHONE = "phone";

	public static final String REG_NAME = "name";

	public static final String REG_LASTNAME = "last_name";

	public static final String REG_MIDNAME = "mid_name";

	public static final String REG_EMAIL = "email";

	public static final String REG_ZIP = "zip";

	public static final String REG_BIRTHDATE = "birth_date";

	public static final String REG_GENDER = "gender";

	public static final String REG_LEGAL = "legal";
			
	/**
	 * Creates table REGISTRATION in database
	 * 
	 * @param db database for creation
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The country, region, name, email, zip, birth date and gender columns are never written
		// by saveRegistrationForm, so they stay NULL in rows it inserts.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REGISTRATION + "(" + REG_COUNTRY_ID + " INTEGER," 
				+ REG_REGION_ID	+ " INTEGER," 
				+ REG_CITY_ID	+ " INTEGER," 
				+ REG_PHONE_PREFIX + " TEXT," 
				+ REG_PHONE	+ " INTEGER UNIQUE," 
				+ REG_NAME + " TEXT," 
				+ REG_LASTNAME + " TEXT," 
				+ REG_MIDNAME + " TEXT," 
				+ REG_EMAIL + " TEXT," 
				+ REG_ZIP + " INTEGER," 
				+ REG_BIRTHDATE	+ " TEXT," 
				+ REG_GENDER + " TEXT," 
				+ REG_LEGAL + " INTEGER"	+ ")");
	}

	/**
	 * Drops table REGISTRATION on database upgrade
	 * 
	 * @param db database to upgrade
	 */
	@Override
	void onUpgrade(SQLiteDatabase db) {
		// Drops the table and its rows; it is not recreated in this method.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGISTRATION);
	}

	@Override
	void onClear(SQLiteDatabase db) {
		// Removes every row but keeps the table.
		db.delete(TABLE_REGISTRATION, null, null);
	}

	/**
	 * Saves the city, phone prefix, phone and legal flag. The phone column is UNIQUE, so saving
	 * the same phone twice leaves one row holding the newer values.
	 */
	public void saveRegistrationForm(RegistrationForm user) {
		SQLiteDatabase db = null;
		ContentValues values = null;
		db = DmApplication.getDB();
		values = new ContentValues();

		values.put(REG_CITY_ID, user.cityId);
		values.put(REG_PHONE_PREFIX, user.phonePrefix);
		values.put(REG_PHONE, user.phone);
		// The boolean is stored as 1 or 0, which parseUser turns back into a boolean.
		values.put(REG_LEGAL, user.legal);
		db.insertWithOnConflict(TABLE_REGISTRATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public RegistrationForm getRegistrationForm() {
		RegistrationForm user = null;
		SQLiteDatabase db = DmApplication.getDB();
		// No ORDER BY is given, so when several phones were saved, which row comes first is up to
		// SQLite.
		Cursor cursor = db.query(DbRegistrationHelper.TABLE_REGISTRATION, null, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			user = parseUser(cursor);
		}
		cursor.close();
		return user;
	}

	private RegistrationForm parseUser(Cursor cursor) {
		RegistrationForm user = new RegistrationForm();
		user.cityId = findInt(cursor, REG_CITY_ID);
		// Any stored value above zero counts as accepted: 1 gives true, 0 gives false.
		user.legal = (findInt(cursor, REG_LEGAL)) > 0 ? true : false;
		user.phone = findString(cursor, REG_PHONE);
		user.phonePrefix = findString(cursor, REG_PHONE_PREFIX);
		return user;
	}
}
