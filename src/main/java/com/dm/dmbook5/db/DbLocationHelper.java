/*
 * Caches location reference data in SQLite, with countries, regions, cities and phone prefixes
 * each in its own table. Regions and cities are saved with only an id and a name, and their parent
 * link is set afterwards by linkRegionCountry and linkCityRegion; getRegionsByCountry and
 * getCitiesByRegion filter on that link. Phone prefixes are flattened to one row per prefix and
 * country and regrouped on read. Each list reader returns null rather than an empty list when
 * nothing is found.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.PhonePrefix;
import com.dm.dmbook5.model.Region;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class DbLocationHelper extends AbstractHelper {

	public static final String TABLE_COUNTRY = "COUNTRY";
	public static final String COUNTRY_PHONE_PREFIX = "phone_prefix";
	private static final String COUNTRY_ZIP_URL = "zip_url";
	private static final String COUNTRY_VIDEO_URL = "video_url";
	private static final String COUNTRY_FAQ_URL = "faq_url";
	private static final String COUNTRY_HOWTO_MESSAGE_TITLE = "howto_message_title";
	private static final String COUNTRY_HOWTO_MESSAGE_TEXT = "howto_message_text";
	private static final String COUNTRY_INVITE_MESSAGE = "invite_message";
	private static final String COUNTRY_LEGAL_URL = "legal_url";
	private static final String COUNTRY_LOCALE = "locale";
	private static final String COUNTRY_POINTS_MESSAGE = "points_message";
	private static final String COUNTRY_POINTS_MESSAGE_TEXT = "points_message_text";

	public static final String TABLE_PHONE_PREFIX = "PHONE_PREFIX";
	public static final String PHONE_PREFIX = "prefix";
	public static final String PHONE_PREFIX_COUNTRY_ID = "country_id";
	public static final String PHONE_PREFIX_ISO = "iso";
	public static final String PHONE_PREFIX_LOCALE = "locale";
	public static final String PHONE_PREFIX_NAME = "name";

	public static final String TABLE_REGION = "REGION";
	public static final String REGION_ID = "id";
	public static final String REGION_NAME = "name";
	public static final String REGION_COUNTRY_ID = "country_id";

	public static final String TABLE_CITY = "CITY";
	public static final String CITY_ID = "id";
	public static final String CITY_NAME = "name";
	public static final String CITY_REGION_ID = "region_id";
	
	public static final String COUNTRY_ID = "id";
	public static final String COUNTRY_NAME = "name";

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is UNIQUE in COUNTRY, REGION and CITY, so the CONFLICT_REPLACE and replace writes
		// below overwrite an existing row with the same id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRY + "(" +
				COUNTRY_ID + " INTEGER UNIQUE," +
				COUNTRY_NAME + " TEXT," +
				COUNTRY_PHONE_PREFIX + " TEXT," +
				COUNTRY_ZIP_URL + " TEXT," +
				COUNTRY_VIDEO_URL + " TEXT," +
				COUNTRY_FAQ_URL + " TEXT," +
				COUNTRY_LEGAL_URL + " TEXT," +
				COUNTRY_LOCALE + " TEXT," +
				COUNTRY_HOWTO_MESSAGE_TITLE + " TEXT," +
				COUNTRY_HOWTO_MESSAGE_TEXT + " TEXT," +
				COUNTRY_INVITE_MESSAGE + " TEXT," +
				COUNTRY_POINTS_MESSAGE + " TEXT," +
				COUNTRY_POINTS_MESSAGE_TEXT + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REGION + "(" +
				REGION_ID + " INTEGER UNIQUE," +
				REGION_NAME + " TEXT," +
				REGION_COUNTRY_ID + " INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CITY + "(" +
				CITY_ID + " INTEGER UNIQUE," +
				CITY_NAME + " TEXT," +
				CITY_REGION_ID + " INTEGER)");
		// A prefix may belong to several countries, so uniqueness is on the pair of prefix and
		// country_id, and a repeated pair replaces the earlier row. For example, prefix 7 saved
		// for countries 1 and 2 gives two rows; saving prefix 7 for country 1 again overwrites
		// only the first.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PHONE_PREFIX + "(" +
				PHONE_PREFIX + " INTEGER," +
				PHONE_PREFIX_COUNTRY_ID + " INTEGER," +
				PHONE_PREFIX_ISO + " TEXT," +
				PHONE_PREFIX_LOCALE + " TEXT," +
				PHONE_PREFIX_NAME + " TEXT," +
				" UNIQUE (" + PHONE_PREFIX + ", " + PHONE_PREFIX_COUNTRY_ID + ") ON CONFLICT REPLACE)");
	}
	
	/**
	 * Only drops the tables. DbHelper.onUpgrade calls onCreate afterwards to rebuild them.
	 */
	@Override
	void onUpgrade(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_PREFIX);
	}

    @Override
    void onClear(SQLiteDatabase db) {
        db.delete(TABLE_CITY, null, null);
        db.delete(TABLE_COUNTRY, null, null);
        db.delete(TABLE_REGION, null, null);
		db.delete(TABLE_PHONE_PREFIX, null, null);
    }

    /**
     * country_id is not read, so a parsed region carries only id and name.
     */
    private Region parseRegion(Cursor cursor) {
		Region region = new Region();
		region.id = findInt(cursor, REGION_ID);
		region.name = findString(cursor, REGION_NAME);
		return region;
	}
	
	/**
	 * region_id is not read, so a parsed city carries only id and name.
	 */
	private City parseCity(Cursor cursor) {
		City city = new City();
		city.id = findInt(cursor, CITY_ID);
		city.name = findString(cursor, CITY_NAME);
		return city;
	}
	
	private Country parseCountry (Cursor cursor) {
		Country country = new Country();
		country.id = findInt(cursor, COUNTRY_ID);
		country.faqUrl = findString(cursor, COUNTRY_FAQ_URL);
		country.howtoMessageTitle = findString(cursor, COUNTRY_HOWTO_MESSAGE_TITLE);
		country.howtoMessageText = findString(cursor, COUNTRY_HOWTO_MESSAGE_TEXT);
		country.inviteMessage = findString(cursor, COUNTRY_INVITE_MESSAGE);
		country.legalUrl = findString(cursor, COUNTRY_LEGAL_URL);
		country.locale = findString(cursor, COUNTRY_LOCALE);
		country.name = findString(cursor, COUNTRY_NAME);
		country.phonePrefix = findString(cursor, COUNTRY_PHONE_PREFIX);
		country.pointsMessage = findString(cursor, COUNTRY_POINTS_MESSAGE);
		country.pointsMessageText = findString(cursor, COUNTRY_POINTS_MESSAGE_TEXT);
		country.videoUrl = findString(cursor, COUNTRY_VIDEO_URL);
		country.zipUrl = findString(cursor, COUNTRY_ZIP_URL);
		return country;
	}

	/**
	 * Writes one row per entry in countryList, all sharing prefix.id. When Utils.isEmpty reports
	 * the list empty, nothing is written, so that prefix will not appear in getPhonePrefixList.
	 */
	public void insertPhonePrefix(PhonePrefix prefix) {
		SQLiteDatabase db = DmApplication.getDB();
		if (!Utils.isEmpty(prefix.countryList)) {
			for (PhonePrefix.PrefixCountry country : prefix.countryList) {
				ContentValues values = new ContentValues();
				values.put(PHONE_PREFIX, prefix.id);
				values.put(PHONE_PREFIX_COUNTRY_ID, country.countryId);
				values.put(PHONE_PREFIX_ISO, country.iso);
				values.put(PHONE_PREFIX_LOCALE, country.locale);
				values.put(PHONE_PREFIX_NAME, country.name);
				db.insertWithOnConflict(TABLE_PHONE_PREFIX, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	/**
	 * First fetches each distinct prefix value, then runs a second query per prefix to rebuild its
	 * countryList. For example, rows (7, country 1), (7, country 2) and (380, country 3) give two
	 * PhonePrefix objects: 7 with two countries and 380 with one.
	 */
	public ArrayList<PhonePrefix> getPhonePrefixList() {
		ArrayList<PhonePrefix> prefixList = null;
		SQLiteDatabase db = DmApplication.getDB();

		Cursor prefixCursor = db.query(true, TABLE_PHONE_PREFIX, new String[]{PHONE_PREFIX}, null, null, null, null, null, null);
		if (prefixCursor.moveToFirst()) {
			prefixList = new ArrayList<>();
			do {
				PhonePrefix prefix = new PhonePrefix();
				prefix.id = findInt(prefixCursor, PHONE_PREFIX);
				Cursor countryCursor = db.query(TABLE_PHONE_PREFIX, null,
						PHONE_PREFIX + "=?",
						new String[]{String.valueOf(prefix.id)},
						null, null, null);
				if (countryCursor.moveToFirst()) {
					prefix.countryList = new ArrayList<>();
					do {
						PhonePrefix.PrefixCountry country = new PhonePrefix.PrefixCountry();
						country.countryId = findInt(countryCursor, PHONE_PREFIX_COUNTRY_ID);
						country.iso = findString(countryCursor, PHONE_PREFIX_ISO);
						country.locale = findString(countryCursor, PHONE_PREFIX_LOCALE);
						country.name = findString(countryCursor, PHONE_PREFIX_NAME);
						prefix.countryList.add(country);
					} while (countryCursor.moveToNext());
				}
				countryCursor.close();
				prefixList.add(prefix);
			} while (prefixCursor.moveToNext());
		}
		prefixCursor.close();
		return prefixList;
	}

    /**
     * Only name and id are written. CONFLICT_REPLACE deletes the old row before inserting, so
     * re-saving a city clears its region_id, and linkCityRegion must be called again afterwards.
     */
    public void insertCity(City city) {
    	SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(CITY_NAME, city.name);
		values.put(CITY_ID, city.id);
		db.insertWithOnConflict(TABLE_CITY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Works like insertCity, but replaceOrThrow raises an SQLException on failure instead of
     * returning -1. Re-saving a region likewise clears its country_id until linkRegionCountry runs
     * again.
     */
    public void insertRegion(Region region) {
    	SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(REGION_NAME, region.name);
		values.put(REGION_ID, region.id);
	db.replaceOrThrow(TABLE_REGION, null, values);
    }
    
    /**
     * Unlike regions and cities, a country row is written with all its columns, so nothing needs
     * linking afterwards.
     */
    public void insertCountry(Country country) {
    	SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(COUNTRY_NAME, country.name);
		values.put(COUNTRY_ID, country.id);
		values.put(COUNTRY_PHONE_PREFIX, country.phonePrefix);
		values.put(COUNTRY_ZIP_URL, country.zipUrl);
		values.put(COUNTRY_FAQ_URL, country.faqUrl);
		values.put(COUNTRY_HOWTO_MESSAGE_TITLE, country.howtoMessageTitle);
		values.put(COUNTRY_HOWTO_MESSAGE_TEXT, country.howtoMessageText);
		values.put(COUNTRY_INVITE_MESSAGE, country.inviteMessage);
		values.put(COUNTRY_LEGAL_URL, country.legalUrl);
		values.put(COUNTRY_LOCALE, country.locale);
		values.put(COUNTRY_POINTS_MESSAGE, country.pointsMessage);
		values.put(COUNTRY_POINTS_MESSAGE_TEXT, country.pointsMessageText);
		values.put(COUNTRY_VIDEO_URL, country.videoUrl);
		db.insertWithOnConflict(TABLE_COUNTRY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Uses SELECT * so that parseCountry finds every column it looks up by name.
     */
    public ArrayList<Country> getCountryList(){
		ArrayList<Country> countryList = null;
    	SQLiteDatabase db = DmApplication.getDB();
    	String selectQuery = "SELECT  * FROM " + TABLE_COUNTRY;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
        	countryList = new ArrayList<>();
            do {
            	Country country = parseCountry(cursor);
                countryList.add(country);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return countryList;
    }
    
    /**
     * Must run after insertRegion, because update only changes an existing row; an unknown
     * regionId changes nothing and raises no error.
     */
    public void linkRegionCountry(int regionId, int countryId) {
    	SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(REGION_COUNTRY_ID, countryId);
		db.update(TABLE_REGION, values, REGION_ID + "=?", new String[]{String.valueOf(regionId)});
    }
    
    /**
     * Follows the same ordering rule as linkRegionCountry, applied to CITY and its region_id
     * column.
     */
    public void linkCityRegion(int cityId, int regionId) {
    	SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(CITY_REGION_ID, regionId);
		db.update(TABLE_CITY, values, CITY_ID + "=?", new String[]{String.valueOf(cityId)});
    }
    
    /**
     * Regions whose country_id was never set hold NULL, and NULL equals no value, so those regions
     * never match here.
     */
    public ArrayList<Region> getRegionsByCountry(int countryId) {
    	ArrayList<Region> regionList = null;
    	SQLiteDatabase db = DmApplication.getDB();
		Cursor cursor = db.query(TABLE_REGION, null,
				REGION_COUNTRY_ID + "=?",
				new String[]{String.valueOf(countryId)},
				null, null, null);
        if (cursor.moveToFirst()) {
        	regionList = new ArrayList<>();
            do {
            	Region region = parseRegion(cursor);
                regionList.add(region);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return regionList;

    }
    /**
     * Returns null when no city is linked to regionId. Cities whose region_id is still unset are
     * never returned.
     */
    public ArrayList<City> getCitiesByRegion(int regionId) {
	ArrayList<City> cityList = null;
    	SQLiteDatabase db = DmApplication.getDB();
		Cursor cursor = db.query(TABLE_CITY, null,
				CITY_REGION_ID + "=?",
				new String[]{String.valueOf(regionId)},
				null, null, null);
        if (cursor.moveToFirst()) {
        	cityList = new ArrayList<>();
                do {
                    City city = parseCity(cursor);
                    cityList.add(city);
                } while (cursor.moveToNext());
        }
        cursor.close();
        return cityList;

    }

}
