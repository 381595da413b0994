/*
 * Base for the table helpers. Each subclass creates, drops and empties its own tables in onCreate,
 * onUpgrade and onClear. Rows are read through the typed lookups here, which find a column by name
 * and throw IllegalArgumentException when the cursor lacks that column.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractHelper {

    abstract void onCreate(SQLiteDatabase db);

    abstract void onUpgrade(SQLiteDatabase db);

    abstract void onClear(SQLiteDatabase db);

    protected int findInt(Cursor cursor, String name) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(name));
    }

    protected long findLong(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(name));
    }

    protected String findString(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    protected Double findDouble(Cursor cursor, String name) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(name));
    }

    /**
     * Tries an update first and inserts only when no row matched. For example, the first write for
     * id 7 updates zero rows and so inserts; later writes update that row. The two steps are not
     * atomic.
     */
    protected void updateOrInsert(SQLiteDatabase db, String table, ContentValues values, String whereClose, String[] whereArgs) {
        int result = db.update(table, values, whereClose, whereArgs);
        if (result == 0)
            db.insert(table, null, values);
    }
}
