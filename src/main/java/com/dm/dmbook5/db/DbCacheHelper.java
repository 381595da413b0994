/*
 * Keeps one CACHE row per URL with its last-update time and time to live, and reads it back as a
 * CacheEntity. The data methods use the shared database from DmApplication.getDB.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.CacheEntity;

public class DbCacheHelper extends AbstractHelper {

    public static final String TABLE_CACHE = "CACHE";
    public static final String CACHE_URL = "url";
    public static final String CACHE_LAST_UPDATE = "last_update";
    public static final String CACHE_TIME_TO_LIVE = "time_to_live";

    @Override
    void onCreate(SQLiteDatabase db) {
        String cache = "CREATE TABLE IF NOT EXISTS " + TABLE_CACHE + "("
                + CACHE_URL + " INTEGER UNIQUE,"
                + CACHE_LAST_UPDATE + " INTEGER,"
                + CACHE_TIME_TO_LIVE + " INTEGER"
                + ")";
        db.execSQL(cache);
    }

    @Override
    void onUpgrade(SQLiteDatabase db) {
        // Only drops the table; onCreate has to run again before the table exists.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
    }

    @Override
    void onClear(SQLiteDatabase db) {
        db.delete(TABLE_CACHE, null, null);
    }

    /**
     * Returns null when no row has this URL. The cursor is closed on both paths.
     */
    public CacheEntity getCacheEntity(String url) {
        CacheEntity model = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cursor = db.query(TABLE_CACHE, null, CACHE_URL + "=?", new String[]{url}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            model = new CacheEntity();
            model.url = url;
            model.lastUpdate = findLong(cursor, CACHE_LAST_UPDATE);
            model.timeToLive = findLong(cursor, CACHE_TIME_TO_LIVE);
        }
        cursor.close();
        return model;
    }

    public void putCache(CacheEntity model) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CACHE_URL, model.url);
        values.put(CACHE_LAST_UPDATE, model.lastUpdate);
        values.put(CACHE_TIME_TO_LIVE, model.timeToLive);
        // replace deletes any row whose UNIQUE url equals the new one before inserting. Saving the
        // same URL twice therefore leaves a single row holding the newer values.
        db.replace(TABLE_CACHE, null, values);
    }

    /**
     * Deletes that URL's row; a URL with no row changes nothing.
     */
    public void removeFromCache(String url) {
        SQLiteDatabase db = DmApplication.getDB();
        db.delete(TABLE_CACHE, CACHE_URL + "=?", new String[]{url});
    }
}
