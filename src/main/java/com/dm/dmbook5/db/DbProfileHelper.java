/*
 * Stores one user profile in the PROFILE table of the shared application database and reads it
 * back. saveProfile flattens a Profile and its nested city, region and country into a single row,
 * deleting every existing row first, so after a save the table holds only that profile. getProfile
 * reads the first row and parseProfile rebuilds the nested objects with the findString and findInt
 * helpers inherited from AbstractHelper. onCreate, onUpgrade and onClear are the table hooks
 * overridden from AbstractHelper: create the table, drop it, or empty it.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.Region;

/**
 * Table with the data of the user profile
 */
public class DbProfileHelper extends AbstractHelper {

	public static final String TABLE_PROFILE = "PROFILE";

	public static final String PROFILE_PHONE = "phone";

	public static final String PROFILE_PHOTO_URL_LARGE = "photo_url_large";

	public static final String PROFILE_PHOTO_URL_SMALL = "photo_url_small";

	public static final String PROFILE_CITY_ID = "city_id";

	public static final String PROFILE_CITY_NAME = "city_name";

	public static final String PROFILE_REGION_ID = "region_id";

	public static final String PROFILE_REGION_NAME = "region_name";

	public static final String PROFILE_COUNTRY_ID = "country_id";

	public static final String PROFILE_COUNTRY_NAME = "country_name";

	public static final String PROFILE_FIRST_NAME = "f_name";

	public static final String PROFILE_LAST_NAME = "l_name";

	public static final String PROFILE_INVITE_MESSAGE = "invite_message";

	public static final String PROFILE_POINTS_MESSAGE = "points_message";

	public static final String PROFILE_EXPIRATION = "expiration";

	public static final String PROFILE_EXPIRATION_TEXT = "expiration_text";

	public static final String PROFILE_SUPPORT = "support";

	public static final String PROFILE_MAIL = "mail";

	public static final String PROFILE_ZIP = "zip";

	public static final String PROFILE_GENDER = "gender";
	
	public static final String PROFILE_BIRTH_DAY = "birthday";

	public static final String PROFILE_DEFAULT_AVATAR = "default_avatar";
	
	public static final String PROFILE_POINTS_MESSAGE_TEXT = "points_message_text";

	/**
	 * Creates table PROFILE in database
	 * 
	 * @param db database for creation
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Phone is the only constrained column (UNIQUE); there is no primary key. Expiration and
		// birthday are kept as the text produced by the Profile string getters, not as dates.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROFILE + "(" + PROFILE_PHONE + " TEXT UNIQUE,"
				+ PROFILE_PHOTO_URL_LARGE + " TEXT," + PROFILE_PHOTO_URL_SMALL + " TEXT," + PROFILE_CITY_ID
				+ " INTEGER," + PROFILE_CITY_NAME + " TEXT," + PROFILE_REGION_ID + " INTEGER," + PROFILE_REGION_NAME
				+ " TEXT," + PROFILE_COUNTRY_ID + " TEXT," + PROFILE_COUNTRY_NAME + " TEXT," + PROFILE_FIRST_NAME
				+ " TEXT," + PROFILE_LAST_NAME + " TEXT," + PROFILE_INVITE_MESSAGE + " TEXT," + PROFILE_POINTS_MESSAGE
				+ " TEXT," + PROFILE_EXPIRATION +" TEXT," + PROFILE_EXPIRATION_TEXT + " TEXT,"
				+ PROFILE_SUPPORT + " TEXT," + PROFILE_ZIP + " TEXT," + PROFILE_MAIL +" TEXT," +PROFILE_GENDER
				+" TEXT," + PROFILE_BIRTH_DAY + " TEXT," + PROFILE_DEFAULT_AVATAR + " TEXT," 
				+ PROFILE_POINTS_MESSAGE_TEXT + " TEXT" +  ")");
	}

	/**
	 * Drops table PROFILE on database upgrade
	 * 
	 * @param db database to upgrade
	 */
	@Override
	void onUpgrade(SQLiteDatabase db) {
		// All stored profile data is lost here, and this method does not create the table again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
	}

	@Override
	void onClear(SQLiteDatabase db) {
		// A null where clause deletes every row but keeps the table and its schema.
		db.delete(TABLE_PROFILE, null, null);
	}

	public void saveProfile(Profile profile) {
		SQLiteDatabase db = null;
		ContentValues values = null;
		// Writes go to the database returned by DmApplication.getDB(), the same one getProfile
		// reads.
		db = DmApplication.getDB();
		values = new ContentValues();
		values.put(PROFILE_PHONE, profile.phone);
		values.put(PROFILE_GENDER, profile.gender);
		values.put(PROFILE_SUPPORT, profile.support);
		values.put(PROFILE_EXPIRATION_TEXT, profile.expirationText);
		values.put(PROFILE_FIRST_NAME, profile.firstName);
		values.put(PROFILE_LAST_NAME, profile.lastName);
		values.put(PROFILE_PHOTO_URL_LARGE, profile.photoUrlLarge);
		values.put(PROFILE_PHOTO_URL_SMALL, profile.photoUrlSmall);
		values.put(PROFILE_CITY_ID, profile.city.id);
		values.put(PROFILE_CITY_NAME, profile.city.name);
		values.put(PROFILE_REGION_ID, profile.region.id);
		values.put(PROFILE_REGION_NAME, profile.region.name);
		values.put(PROFILE_COUNTRY_ID, profile.country.id);
		values.put(PROFILE_COUNTRY_NAME, profile.country.name);
		values.put(PROFILE_ZIP, profile.zip);
		values.put(PROFILE_MAIL, profile.email);
		values.put(PROFILE_DEFAULT_AVATAR, profile.defaultAvatar);

		// The invite and points messages belong to the country object, and parseProfile puts them
		// back there when reading.
		if (profile.country!=null) {
			values.put(DbProfileHelper.PROFILE_INVITE_MESSAGE, profile.country.inviteMessage);
			values.put(DbProfileHelper.PROFILE_POINTS_MESSAGE, profile.country.pointsMessage);
			values.put(DbProfileHelper.PROFILE_POINTS_MESSAGE_TEXT, profile.country.pointsMessageText);
		}
		// When expiration or birthday is null the column is left out; because the table was just
		// emptied, the inserted row then holds NULL there rather than an older value.
		if (profile.getExpiration() != null) {
			values.put(DbProfileHelper.PROFILE_EXPIRATION, profile.getExpirationAsString());
		}
		if (profile.bDay != null) {
			values.put(DbProfileHelper.PROFILE_BIRTH_DAY, profile.getBDayAsString());
		}
		// Clearing first keeps a single row even when the new phone differs from the stored one;
		// CONFLICT_REPLACE on the UNIQUE phone would only replace a row with the same phone.
		db.delete(DbProfileHelper.TABLE_PROFILE, null, null);

		db.insertWithOnConflict(TABLE_PROFILE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns null when the table is empty; otherwise the profile from the first row.
	 */
	public Profile getProfile() {
		Profile profile = null;
		SQLiteDatabase db = DmApplication.getDB();
		// All columns, limit "1": only one row is read even if more exist.
		Cursor cursor = db.query(DbProfileHelper.TABLE_PROFILE, null, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			profile = parseProfile(cursor);
		}
		// Closed on both paths, whether or not a row was found.
		cursor.close();
		return profile;
	}

	/**
	 * A new City, Region and Country are always created, so a profile returned from here never has
	 * null nested objects. Callers such as BillFragment rely on profile.country being set.
	 */
	private Profile parseProfile(Cursor cursor) {
		Profile profile = new Profile();
			profile.firstName = findString(cursor, PROFILE_FIRST_NAME);
			profile.lastName = findString(cursor, PROFILE_LAST_NAME);
			profile.phone = findString(cursor, PROFILE_PHONE);
			profile.expirationText = findString(cursor, PROFILE_EXPIRATION_TEXT);
			profile.support = findString(cursor, PROFILE_SUPPORT);
			profile.photoUrlLarge = findString(cursor, PROFILE_PHOTO_URL_LARGE);
			profile.photoUrlSmall = findString(cursor, PROFILE_PHOTO_URL_SMALL);

			City city = new City();
			city.id = findInt(cursor, PROFILE_CITY_ID);
			city.name = findString(cursor, PROFILE_CITY_NAME);
			profile.city = city;

			Region region = new Region();
			region.id = findInt(cursor, PROFILE_REGION_ID);
			region.name = findString(cursor, PROFILE_REGION_NAME);
			profile.region = region;

			Country country = new Country();
			country.id = findInt(cursor, PROFILE_COUNTRY_ID);
			country.name = findString(cursor, PROFILE_COUNTRY_NAME);
			country.inviteMessage = findString(cursor, PROFILE_INVITE_MESSAGE);
			country.pointsMessage = findString(cursor, PROFILE_POINTS_MESSAGE);
			country.pointsMessageText = findString(cursor, PROFILE_POINTS_MESSAGE_TEXT);			
			profile.country = country;
	
			// The strings written by getExpirationAsString and getBDayAsString are handed back to
			// the matching setters to rebuild the values.
			profile.setExpiration(findString(cursor, PROFILE_EXPIRATION));
			profile.setBDay(findString(cursor, PROFILE_BIRTH_DAY));
			profile.zip = findString(cursor, PROFILE_ZIP);
			profile.email = findString(cursor, PROFILE_MAIL);
			profile.gender = findString(cursor, PROFILE_GENDER);
			profile.defaultAvatar = findString(cursor, PROFILE_DEFAULT_AVATAR);
		return profile;
	}
}
