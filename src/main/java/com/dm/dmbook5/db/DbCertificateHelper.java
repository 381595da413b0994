/*
 * Stores certificates in SQLite and rebuilds Certificate objects from the stored rows. A list
 * table holds one row per certificate id. Side tables hold the details, the banner URLs per size
 * and the QR URLs, three flag tables mark ids as current, expired or used, and a stats table keeps
 * a user_owned value per offer. Readers query the list table, or join it with a flag table, turn
 * each row into a Certificate through parseCertificate, then attach banners, plus details for a
 * single lookup. The data methods take the database from DmApplication.getDB, while onCreate,
 * onUpgrade and onClear are handed one.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.CertificateStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DbCertificateHelper extends AbstractHelper {

    public static final String TABLE_CERTIFICATE_LIST = "CERTIFICATE_LIST";
    public static final String TABLE_CERTIFICATE_DETAILS = "CERTIFICATE_DETAILS";
    public static final String TABLE_CERTIFICATE_BANNERS = "CERTIFICATE_BANNERS";
    public static final String TABLE_CERTIFICATE_QR = "CERTIFICATE_QR";
    public static final String TABLE_CERTIFICATE_EXPIED = "CERTIFICATE_EXPIRED";
    public static final String TABLE_CERTIFICATE_USED = "CERTIFICATE_USED";
    public static final String TABLE_CERTIFICATE_CURRENT = "CERTIFICATE_CURRENT";
    private static final String TABLE_CERTIFICATE_STATS = "CERTIFICATE_STATS";
    /**
     * The list, details and flag tables key rows by "id", while the banner and QR tables use
     * "certificate_id" for the same number.
     */
    public static final String CERTIFICATE_ID = "id";
    public static final String CERTIFICATE_MERCHANT_ID = "merchant_id";
    public static final String CERTIFICATE_OFFER_ID = "offer_id";
    public static final String CERTIFICATE_LONG_DESCRIPTION = "long_description";
    public static final String CERTIFICATE_SHORT_DESCRIPTION = "short_description";
    public static final String CERTIFICATE_CODE = "code";
    public static final String CERTIFICATE_NUMBER = "number";
    /**
     * Start and stop dates are stored and returned as TEXT; nothing here parses or compares them.
     */
    public static final String CERTIFICATE_START_DATE = "start_date";
    public static final String CERTIFICATE_STOP_DATE = "stop_date";
    public static final String CERTIFICATE_LEGALS = "legals";
    public static final String CERTIFICATE_DISCOUNT_TYPE = "discount_value_type";
    public static final String CERTIFICATE_DISCOUNT_VAL = "discount_value";
    public static final String CERTIFICATE_DISCOUNT_CUR = "discount_currency";
    public static final String CERTIFICATE_MERCHANT_NAME = "merchant_name";
    /**
     * Flag columns of the three filter tables. The certificateAs methods write Boolean true, which
     * SQLite stores as 1, and the filtered readers keep rows whose flag is above 0.
     */
    public static final String CERTIFICATE_EXPIRED = "expired";
    public static final String CERTIFICATE_USED = "used";
    public static final String CERTIFICATE_CURRENT = "current";
    public static final String CERTIFICATE_DETAILS_SHOP_COUNT = "shop_count";
    public static final String CERTIFICATE_DETAIS_MERCHANT_COUNT = "merchant_count";
    private static final String CERTIFICATE_DETAIS_DISCOUNT = "discount";
    public static final String CERTIFICATE_BANNER_ID = "certificate_id";
    public static final String CERTIFICATE_BANNER_SIZE = "size";
    public static final String CERTIFICATE_BANNER_URL = "banner_url";
    public static final String CERTIFICATE_QR_ID = "certificate_id";
    public static final String CERTIFICATE_QR_URL = "qr_url";
    private static final String CERTIFICATE_STATS_OFFER_ID = "offer_id";
    private static final String CERTIFICATE_STATS_USER_OWNED = "user_owned";

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so running this on a database that already
     * has the tables leaves them and their rows untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is UNIQUE, db.replace in insertCertificate replaces the old row for the same
        // id instead of adding a second one.
        String certificateList = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_LIST + "("
                + CERTIFICATE_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_OFFER_ID + " INTEGER,"
                + CERTIFICATE_MERCHANT_ID + " INTEGER,"
                + CERTIFICATE_MERCHANT_NAME + " TEXT,"
                + CERTIFICATE_LONG_DESCRIPTION + " TEXT,"
                + CERTIFICATE_SHORT_DESCRIPTION + " TEXT,"
                + CERTIFICATE_CODE + " TEXT,"
                + CERTIFICATE_START_DATE + " TEXT,"
                + CERTIFICATE_STOP_DATE + " TEXT,"
                + CERTIFICATE_LEGALS + " TEXT,"
                + CERTIFICATE_DISCOUNT_VAL + " TEXT,"
                + CERTIFICATE_DISCOUNT_TYPE + " TEXT,"
                + CERTIFICATE_DISCOUNT_CUR + " TEXT,"
                + CERTIFICATE_NUMBER + " TEXT"
                + ")";
        db.execSQL(certificateList);
        String certificateDetails = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_DETAILS + "("
                + CERTIFICATE_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_DETAIS_MERCHANT_COUNT + " INTEGER,"
                + CERTIFICATE_DETAILS_SHOP_COUNT + " INTEGER,"
                + CERTIFICATE_DETAIS_DISCOUNT + " TEXT"
                + ")";
        db.execSQL(certificateDetails);
        // Uniqueness is on (certificate_id, size), so a new URL under an existing size replaces
        // its row.
        String bannerList = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_BANNERS + "("
                + CERTIFICATE_BANNER_ID + " INTEGER,"
                + CERTIFICATE_BANNER_SIZE + " TEXT,"
                + CERTIFICATE_BANNER_URL + " TEXT, UNIQUE (" + CERTIFICATE_BANNER_ID + ", " + CERTIFICATE_BANNER_SIZE + ") ON CONFLICT REPLACE"
                + ")";
        db.execSQL(bannerList);
        // Uniqueness covers both columns here. One certificate can therefore hold several distinct
        // QR URLs, and only an identical pair replaces itself.
        String qrList = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_QR + "("
                + CERTIFICATE_QR_ID + " INTEGER,"
                + CERTIFICATE_QR_URL + " TEXT, UNIQUE (" + CERTIFICATE_QR_ID + ", " + CERTIFICATE_QR_URL + ") ON CONFLICT REPLACE"
                + ")";
        db.execSQL(qrList);
        // The three filter tables share one shape: a unique id plus one integer flag.
        String CREATE_CERTIFICATE_FILTER = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_EXPIED + "("
                + CERTIFICATE_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_EXPIRED + " INTEGER"
                + ")";
        db.execSQL(CREATE_CERTIFICATE_FILTER);
        CREATE_CERTIFICATE_FILTER = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_USED + "("
                + CERTIFICATE_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_USED + " INTEGER"
                + ")";
        db.execSQL(CREATE_CERTIFICATE_FILTER);
        CREATE_CERTIFICATE_FILTER = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_CURRENT + "("
                + CERTIFICATE_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_CURRENT + " INTEGER"
                + ")";
        db.execSQL(CREATE_CERTIFICATE_FILTER);
        // Keyed by offer rather than by certificate, so there is at most one stats row per offer.
        String CREATE_CERTIFICATE_STATS = "CREATE TABLE IF NOT EXISTS " + TABLE_CERTIFICATE_STATS + "("
                + CERTIFICATE_OFFER_ID + " INTEGER UNIQUE,"
                + CERTIFICATE_STATS_USER_OWNED + " INTEGER"
                + ")";
        db.execSQL(CREATE_CERTIFICATE_STATS);
    }

    @Override
    void onUpgrade(SQLiteDatabase db) {
        // Drops all eight tables created in onCreate and does not recreate them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_DETAILS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_BANNERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_QR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_EXPIED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_USED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_CURRENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CERTIFICATE_STATS);
    }

    @Override
    void onClear(SQLiteDatabase db) {
        // Empties the same eight tables but keeps their schema.
        db.delete(TABLE_CERTIFICATE_LIST, null, null);
        db.delete(TABLE_CERTIFICATE_DETAILS, null, null);
        db.delete(TABLE_CERTIFICATE_BANNERS, null, null);
        db.delete(TABLE_CERTIFICATE_QR, null, null);
        db.delete(TABLE_CERTIFICATE_EXPIED, null, null);
        db.delete(TABLE_CERTIFICATE_USED, null, null);
        db.delete(TABLE_CERTIFICATE_CURRENT, null, null);
        db.delete(TABLE_CERTIFICATE_STATS, null, null);
    }

    /**
     * Fills a Certificate from the list-table columns of the current cursor row only; banners and
     * details are left for the caller. It also works on the joined cursors, since the join keeps
     * every list column.
     */
    private Certificate parseCertificate(Cursor cursor) {
        Certificate row = new Certificate();
        row.id = findInt(cursor, CERTIFICATE_ID);
        row.merchantId = findInt(cursor, CERTIFICATE_MERCHANT_ID);
        row.offerId = findInt(cursor, CERTIFICATE_OFFER_ID);
        row.shortDescription = findString(cursor, CERTIFICATE_SHORT_DESCRIPTION);
        row.merchantName = findString(cursor, CERTIFICATE_MERCHANT_NAME);
        row.code = findString(cursor, CERTIFICATE_CODE);
        row.number = findString(cursor, CERTIFICATE_NUMBER);
        row.dateStart = findString(cursor, CERTIFICATE_START_DATE);
        row.dateStop = findString(cursor, CERTIFICATE_STOP_DATE);
        row.legals = findString(cursor, CERTIFICATE_LEGALS);
        row.discountVal = findString(cursor, CERTIFICATE_DISCOUNT_VAL);
        row.discountType = findString(cursor, CERTIFICATE_DISCOUNT_TYPE);
        row.discountCur = findString(cursor, CERTIFICATE_DISCOUNT_CUR);
        row.longDescription = findString(cursor, CERTIFICATE_LONG_DESCRIPTION);
        return row;
    }

    /**
     * Copies shopCount, merchantCount and discount from the details row with the same id into the
     * given object and returns it. When no details row exists, the certificate comes back
     * unchanged.
     */
    private Certificate appendDetails(Certificate row, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_CERTIFICATE_DETAILS, null, CERTIFICATE_ID + "=?", new String[]{String.valueOf(row.id)}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            row.shopCount = findInt(cursor, CERTIFICATE_DETAILS_SHOP_COUNT);
            row.merchantCount = findInt(cursor, CERTIFICATE_DETAIS_MERCHANT_COUNT);
            row.discount = findString(cursor, CERTIFICATE_DETAIS_DISCOUNT);
        }
        cursor.close();
        return row;
    }

    /**
     * Keyed by banner size. The table holds one row per size.
     */
    private HashMap<String, String> getCertificateBanners(int certificateId, SQLiteDatabase db) {
        HashMap<String, String> bannerList = new HashMap<String, String>();
        Cursor cursor = db.query(TABLE_CERTIFICATE_BANNERS, null, CERTIFICATE_BANNER_ID + "=?", new String[]{String.valueOf(certificateId)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // The map key is the size and the value is the URL, so banners come back as size
                // to URL.
                bannerList.put(findString(cursor, CERTIFICATE_BANNER_SIZE), findString(cursor, CERTIFICATE_BANNER_URL));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bannerList;
    }

    /**
     * Writes the list row and the banners of row, but not the details; updateCertificate adds
     * those. row.bannerList must not be null, because it is iterated directly.
     */
    public void insertCertificate(Certificate row) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_ID, row.id);
        values.put(CERTIFICATE_MERCHANT_ID, row.merchantId);
        values.put(CERTIFICATE_OFFER_ID, row.offerId);
        values.put(CERTIFICATE_MERCHANT_NAME, row.merchantName);
        values.put(CERTIFICATE_SHORT_DESCRIPTION, row.shortDescription);
        values.put(CERTIFICATE_CODE, row.code);
        values.put(CERTIFICATE_LEGALS, row.legals);
        values.put(CERTIFICATE_NUMBER, row.number);
        values.put(CERTIFICATE_LONG_DESCRIPTION, row.longDescription);
        values.put(CERTIFICATE_START_DATE, row.dateStart);
        values.put(CERTIFICATE_STOP_DATE, row.dateStop);
        values.put(CERTIFICATE_DISCOUNT_VAL, row.discountVal);
        values.put(CERTIFICATE_DISCOUNT_TYPE, row.discountType);
        values.put(CERTIFICATE_DISCOUNT_CUR, row.discountCur);
        db.replace(TABLE_CERTIFICATE_LIST, null, values);
        // Banner rows are only added or replaced. Rows whose size is no longer in the map remain
        // and are still returned by getCertificateBanners. None of these writes share a
        // transaction.
        for (Map.Entry<String, String> pair : row.bannerList.entrySet()) {
            ContentValues bannerValues = new ContentValues();
            bannerValues.put(CERTIFICATE_BANNER_ID, row.id);
            bannerValues.put(CERTIFICATE_BANNER_URL, pair.getValue());
            bannerValues.put(CERTIFICATE_BANNER_SIZE, pair.getKey());
            db.insertWithOnConflict(TABLE_CERTIFICATE_BANNERS, null, bannerValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns every stored certificate with its banners but without details. When the table is
     * empty the result is null, not an empty list.
     */
    public ArrayList<Certificate> getCertificateList() {
        ArrayList<Certificate> certList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            certList = new ArrayList<Certificate>();
            do {
                Certificate row = parseCertificate(cursor);
                // Runs one banner query per certificate while the outer cursor is still open.
                row.bannerList = getCertificateBanners(row.id, db);
                certList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return certList;
    }

    /**
     * insertCertificate runs first to refresh the list row and the banners; the details row is
     * then updated in place or inserted. For example, a certificate stored only through
     * insertCertificate gets its details row on its first update.
     */
    public void updateCertificate(Certificate row) {
        insertCertificate(row);
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_ID, row.id);
        values.put(CERTIFICATE_DETAIS_MERCHANT_COUNT, row.merchantCount);
        values.put(CERTIFICATE_DETAILS_SHOP_COUNT, row.shopCount);
        values.put(CERTIFICATE_DETAIS_DISCOUNT, row.discount);
        values.put(CERTIFICATE_DETAILS_SHOP_COUNT, row.shopCount);
        updateOrInsert(db, TABLE_CERTIFICATE_DETAILS, values, CERTIFICATE_ID + "=?", new String[]{String.valueOf(row.id)});
    }

    /**
     * The only reader that attaches details as well as banners. It returns null when the id is not
     * in the list table.
     */
    public Certificate getCertificateById(int id) {
        Certificate row = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST, null, CERTIFICATE_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            row = parseCertificate(cursor);
            row.bannerList = getCertificateBanners(row.id, db);
            row = appendDetails(row, db);
        }
        cursor.close();
        return row;
    }

    /**
     * Marks the id as current. Repeated calls update the same row, so the flag table holds one row
     * per id.
     */
    public void certificateAsCurrent(Certificate row) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_ID, row.id);
        values.put(CERTIFICATE_CURRENT, true);
        updateOrInsert(db, TABLE_CERTIFICATE_CURRENT, values, CERTIFICATE_ID + "=?", new String[]{String.valueOf(row.id)});
    }

    /**
     * Same pattern as certificateAsCurrent, applied to the expired table.
     */
    public void certificateAsExpired(Certificate row) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_ID, row.id);
        values.put(CERTIFICATE_EXPIRED, true);
        updateOrInsert(db, TABLE_CERTIFICATE_EXPIED, values, CERTIFICATE_ID + "=?", new String[]{String.valueOf(row.id)});
    }

    /**
     * Same pattern as certificateAsCurrent, applied to the used table.
     */
    public void certificateAsUsed(Certificate row) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_ID, row.id);
        values.put(CERTIFICATE_USED, true);
        updateOrInsert(db, TABLE_CERTIFICATE_USED, values, CERTIFICATE_ID + "=?", new String[]{String.valueOf(row.id)});
    }

    /**
     * Inner join, so only ids that are both in the list table and flagged above 0 in the current
     * table come back. For example, with ids 3 and 5 listed and only 5 marked current, the result
     * holds just 5. A flag row without a list row is skipped, and the result is null when nothing
     * matches.
     */
    public ArrayList<Certificate> getCertificateListCurrent() {
        ArrayList<Certificate> certList = null;
        SQLiteDatabase db = DmApplication.getDB();
        // The joined row has an "id" column from each side. The join condition makes them equal,
        // so parseCertificate reads the same number whichever one getColumnIndexOrThrow finds.
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST + " as CL inner join (SELECT * FROM " + TABLE_CERTIFICATE_CURRENT + " WHERE " + CERTIFICATE_CURRENT + "> 0) as F on CL." + CERTIFICATE_ID + "=F." + CERTIFICATE_ID, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            certList = new ArrayList<Certificate>();
            do {
                Certificate row = parseCertificate(cursor);
                row.bannerList = getCertificateBanners(row.id, db);
                certList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return certList;
    }

    /**
     * Same join as getCertificateListCurrent, against the used table; null when nothing matches.
     */
    public ArrayList<Certificate> getCertificateListUsed() {
        ArrayList<Certificate> certList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST + " as CL inner join (SELECT * FROM " + TABLE_CERTIFICATE_USED + " WHERE " + CERTIFICATE_USED + "> 0) as F on CL." + CERTIFICATE_ID + "=F." + CERTIFICATE_ID, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            certList = new ArrayList<Certificate>();
            do {
                Certificate row = parseCertificate(cursor);
                row.bannerList = getCertificateBanners(row.id, db);
                certList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return certList;
    }

    /**
     * Same join as getCertificateListCurrent, against the expired table; null when nothing
     * matches.
     */
    public ArrayList<Certificate> getCertificateListExpired() {
        ArrayList<Certificate> certList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST + " as CL inner join (SELECT * FROM " + TABLE_CERTIFICATE_EXPIED + " WHERE " + CERTIFICATE_EXPIRED + "> 0) as F on CL." + CERTIFICATE_ID + "=F." + CERTIFICATE_ID, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            certList = new ArrayList<Certificate>();
            do {
                Certificate row = parseCertificate(cursor);
                row.bannerList = getCertificateBanners(row.id, db);
                certList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return certList;
    }

    /**
     * replace on the UNIQUE offer_id keeps one stats row per offer, holding the last value
     * written.
     */
    public void insertCertificateStats(CertificateStats row) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CERTIFICATE_OFFER_ID, row.offerId);
        values.put(CERTIFICATE_STATS_USER_OWNED, row.userOwned);
        db.replace(TABLE_CERTIFICATE_STATS, null, values);
    }

    /**
     * Returns null when the offer has no stats row.
     */
    public CertificateStats getCertificateStats(int offerId) {
        CertificateStats row = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_STATS, null, CERTIFICATE_OFFER_ID + "=?", new String[]{String.valueOf(offerId)}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            row = new CertificateStats();
            row.offerId = offerId;
            row.userOwned = findInt(cursor, CERTIFICATE_STATS_USER_OWNED);
        }
        cursor.close();
        return row;
    }

    /**
     * Several certificates can share an offer. This returns all of them with banners but without
     * details, or null when none match.
     */
    public ArrayList<Certificate> getCertificateListByOffer(int id) {
        ArrayList<Certificate> certList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CERTIFICATE_LIST, null, CERTIFICATE_OFFER_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            certList = new ArrayList<Certificate>();
            do {
                Certificate row = parseCertificate(cursor);
                row.bannerList = getCertificateBanners(row.id, db);
                certList.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return certList;
    }

    /**
     * Removes only the current flags. Certificates stay in the list table and show up in
     * getCertificateListCurrent again once they are marked.
     */
    public void clearCurrentCertificates() {
        SQLiteDatabase db = DmApplication.getDB();
        db.delete(TABLE_CERTIFICATE_CURRENT, null, null);
    }

    /**
     * Removes only the expired flags; the certificate rows themselves stay.
     */
    public void clearExpiredCertificates() {
        SQLiteDatabase db = DmApplication.getDB();
        db.delete(TABLE_CERTIFICATE_EXPIED, null, null);
    }

    /**
     * Removes only the used flags; the certificate rows themselves stay.
     */
    public void clearUsedCertificates() {
        SQLiteDatabase db = DmApplication.getDB();
        db.delete(TABLE_CERTIFICATE_USED, null, null);
    }
}
