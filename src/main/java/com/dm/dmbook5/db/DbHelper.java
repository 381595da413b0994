/*
 * Opens the app's SQLite database and coordinates every table's schema: onCreate and onUpgrade fan
 * out to each table helper in turn, and clearDatabase empties them. Raising DATABASE_VERSION makes
 * SQLiteOpenHelper run onUpgrade, which drops the tables and rebuilds them through onCreate, so
 * their cached contents are lost. It also owns three small tables of its own, for the login
 * session, a verification code and a card, and each getter reads back a single row.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.Card;
import com.dm.dmbook5.model.Session;

public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "DinectData";
	private static final int DATABASE_VERSION = 226;
	public static final String TABLE_SESSION = "SESSION";
	public static final String TABLE_VCODE = "VCODE";
	public static final String TABLE_CARD = "CARD";

    public static final String SESSION_LOGIN = "login";
	public static final String SESSION_PASSWORD = "password";
	public static final String SESSION_TOKEN = "token";
	public static final String SESSION_MESSAGE = "message";

	public static final String VCODE_CODE = "code";

	public static final String CARD_DIN = "din";
    public static final String CARD_URL = "url";
	public static final String CARD_VALUE = "value";
	public static final String CARD_BRAND = "brand";

	protected static final String TAG = DbHelper.class.toString();
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each helper and each statement here uses CREATE TABLE IF NOT EXISTS, so calling this again
	 * from onUpgrade only recreates the tables that were dropped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		new DbMerchantHelper().onCreate(db);
		new DbOffersHelper().onCreate(db);
		new DbCertificateHelper().onCreate(db);
		new DbCustomCardHelper().onCreate(db);
		new DbLocationHelper().onCreate(db);
		new DbProfileHelper().onCreate(db);
		new DbRegistrationHelper().onCreate(db);
		new DbCacheHelper().onCreate(db);
		// login is UNIQUE, so setSession with the same login replaces that row rather than adding
		// another.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSION + "(" +
				SESSION_LOGIN + " TEXT UNIQUE," +
				SESSION_TOKEN + " TEXT," +
				SESSION_PASSWORD + " TEXT," +
				SESSION_MESSAGE + " TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VCODE + "(" +
                VCODE_CODE + " TEXT UNIQUE)");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CARD + "(" +
				CARD_DIN + " INTEGER UNIQUE," +
				CARD_URL + " TEXT," +
				CARD_VALUE + " TEXT," +
				CARD_BRAND + " TEXT)");
	}

	/**
	 * SESSION is not dropped, and onCreate uses IF NOT EXISTS, so a stored session survives a
	 * version upgrade. CARD, VCODE and the helpers' tables come back empty.
	 */
	@Override
	public void	onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VCODE);
		new DbMerchantHelper().onUpgrade(db);
		new DbOffersHelper().onUpgrade(db);
		new DbCertificateHelper().onUpgrade(db);
		new DbCustomCardHelper().onUpgrade(db);
		new DbLocationHelper().onUpgrade(db);
		new DbProfileHelper().onUpgrade(db);
		new DbRegistrationHelper().onUpgrade(db);
		new DbCacheHelper().onUpgrade(db);
		onCreate(db);
	}

	/**
	 * When full is false, the session and profile data are kept and only the other tables are
	 * emptied. When full is true, those two are cleared as well.
	 */
	public void clearDatabase(boolean full) {
		SQLiteDatabase db = DmApplication.getDB();
		if (full) {
			db.delete(TABLE_SESSION, null, null);

			new DbProfileHelper().onClear(db);
		}
        db.delete(TABLE_CARD, null, null);
        db.delete(TABLE_VCODE, null, null);

		new DbMerchantHelper().onClear(db);
		new DbOffersHelper().onClear(db);
		new DbCertificateHelper().onClear(db);
		new DbCustomCardHelper().onClear(db);
		new DbLocationHelper().onClear(db);
		new DbRegistrationHelper().onClear(db);
		new DbCacheHelper().onClear(db);
	}

	public void setSession(Session session) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(SESSION_LOGIN, session.login);
		values.put(SESSION_TOKEN, session.token);
		values.put(SESSION_PASSWORD, session.password);
		values.put(SESSION_MESSAGE, session.message);
		db.insertWithOnConflict(TABLE_SESSION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public Session getSession() {
		Session session = null;
		SQLiteDatabase db = DmApplication.getDB();
		// With a null column list the columns come back in CREATE TABLE order (login, token,
		// password, message), and the index reads below depend on that order. The query has no
		// ORDER BY, so if several logins are stored, which row comes back is not fixed.
		Cursor cursor = db.query(TABLE_SESSION, null, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			session = new Session();
			session.login = cursor.getString(0);
			session.password = cursor.getString(2);
			session.token = cursor.getString(1);
			session.message = cursor.getString(3);
		}
		cursor.close();
		return session;
	}

	/**
	 * Only an identical code conflicts, so each distinct code adds its own row and
	 * getVerificationCode returns just one of them.
	 */
	public void setVerificationCode(String code) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(VCODE_CODE, code);
		db.insertWithOnConflict(TABLE_VCODE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public String getVerificationCode() {
		String code = null;
		SQLiteDatabase db = DmApplication.getDB();
		Cursor cursor = db.query(TABLE_VCODE, new String[]{ VCODE_CODE }, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			code = cursor.getString(0);
		}
		cursor.close();
		return code;
	}
	
	/**
	 * Only din, value and brand are written. Because a replace on the same din deletes the old row
	 * first, the url column ends up null.
	 */
	public void saveCard(Card ccard) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(CARD_DIN, ccard.din);
		values.put(CARD_VALUE, ccard.value);
		values.put(CARD_BRAND, ccard.brand);
		db.insertWithOnConflict(TABLE_CARD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public Card getCard() {
		Card ccard = null; 
		SQLiteDatabase db = DmApplication.getDB();
		Cursor cursor = db.query(TABLE_CARD, null, null, null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			ccard = new Card();
			// Reads columns by name, unlike getSession, so this does not depend on the column
			// order.
			ccard.din = cursor.getInt(cursor.getColumnIndex(CARD_DIN));
			ccard.value = cursor.getString(cursor.getColumnIndex(CARD_VALUE));
			ccard.brand = cursor.getString(cursor.getColumnIndex(CARD_BRAND));
		}
		cursor.close();
		return ccard;
	}
}
