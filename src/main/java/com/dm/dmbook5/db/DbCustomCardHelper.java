/*
 * Stores user-defined cards and their brands in two SQLite tables, CUSTOM_CARD and CUSTOM_BRAND,
 * linked through the card's brand_id. Rows are written with replace, so saving an object whose id
 * already exists overwrites that row. Reading the card list runs one brand lookup per card and
 * swaps the card's stub brand for the stored one when a match exists. DbHelper drives the schema:
 * it calls onCreate again after onUpgrade has dropped the tables, and it calls onClear to empty
 * them.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.CustomBrand;
import com.dm.dmbook5.model.CustomCard;

import java.util.ArrayList;

public class DbCustomCardHelper extends AbstractHelper {

    private static final String TABLE_CUSTOM_CARD = "CUSTOM_CARD";
    private static final String CUSTOM_CARD_ID = "id";
    private static final String CUSTOM_CARD_TYPE = "type";
    private static final String CUSTOM_CARD_VALUE = "value";
    private static final String CUSTOM_CARD_BRAND_ID = "brand_id";
    private static final String CUSTOM_CARD_DISCOUNT = "discount";
    private static final String CUSTOM_CARD_BRAND_OTHER = "brand_other";
    private static final String CUSTOM_CARD_DESCRIPTION = "description";

    private static final String TABLE_CUSTOM_BRAND = "CUSTOM_BRAND";
    private static final String CUSTOM_BRAND_ID = "id";
    private static final String CUSTOM_BRAND_NAME = "name";
    private static final String CUSTOM_BRAND_DESCRIPTION = "description";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id columns are declared UNIQUE, so replace() overwrites an existing row with the
        // same id instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOM_CARD + "(" +
                CUSTOM_CARD_ID + " INTEGER UNIQUE," +
                CUSTOM_CARD_TYPE + " TEXT," +
                CUSTOM_CARD_VALUE + " TEXT," +
                CUSTOM_CARD_BRAND_ID + " INTEGER," +
                CUSTOM_CARD_DISCOUNT + " INTEGER," +
                CUSTOM_CARD_BRAND_OTHER + " TEXT," +
                CUSTOM_CARD_DESCRIPTION + " TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOM_BRAND + "(" +
                CUSTOM_BRAND_ID + " INTEGER UNIQUE," +
                CUSTOM_BRAND_NAME + " TEXT," +
                CUSTOM_CARD_TYPE + " TEXT," +
                CUSTOM_BRAND_DESCRIPTION + " TEXT)");
    }

    @Override
    void onUpgrade(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOM_CARD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CUSTOM_BRAND);
    }

    @Override
    void onClear(SQLiteDatabase db) {
        db.delete(TABLE_CUSTOM_CARD, null, null);
        db.delete(TABLE_CUSTOM_BRAND, null, null);
    }

    /**
     * Builds a card from the current cursor row. The brand is only a stub carrying brand_id, and
     * getCustomCardList replaces it with the full CUSTOM_BRAND row when one matches.
     */
    private CustomCard parseCustomCard(Cursor cursor) {
        CustomCard card = new CustomCard();
        card.id = findInt (cursor, CUSTOM_CARD_ID);
        card.format = findString (cursor, CUSTOM_CARD_TYPE);
        card.value = findString (cursor, CUSTOM_CARD_VALUE);
        card.discount = findInt (cursor, CUSTOM_CARD_DISCOUNT);
        card.brandOther = findString (cursor, CUSTOM_CARD_BRAND_OTHER);
        card.description = findString (cursor, CUSTOM_CARD_DESCRIPTION);
        card.customBrand = new CustomBrand ();
        card.customBrand.id = findInt(cursor, CUSTOM_CARD_BRAND_ID);
        return card;
    }

    private CustomBrand parseCustomBrand(Cursor cursor) {
        CustomBrand brand = new CustomBrand();
        brand.id = findInt(cursor, CUSTOM_BRAND_ID);
        brand.name = findString(cursor, CUSTOM_BRAND_NAME);
        brand.description = findString (cursor, CUSTOM_BRAND_DESCRIPTION);
        return brand;
    }

    /**
     * card.customBrand must be non-null, because its id is read here and it is passed on to
     * insertCustomBrand. The brand row is rewritten on every card save, so a stub brand holding
     * only an id overwrites any stored name and description for that id with nulls.
     */
    public void insertCustomCard (CustomCard card) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CUSTOM_CARD_ID, card.id);
        values.put(CUSTOM_CARD_VALUE, card.value);
        values.put(CUSTOM_CARD_TYPE, card.format);
        values.put(CUSTOM_CARD_DISCOUNT, card.discount);
        values.put(CUSTOM_CARD_BRAND_ID, card.customBrand.id);
        values.put(CUSTOM_CARD_DESCRIPTION, card.description);
        values.put(CUSTOM_CARD_BRAND_OTHER, card.brandOther);
        db.replace(TABLE_CUSTOM_CARD, null, values);
        insertCustomBrand(card.customBrand);
    }

    /**
     * Returns null, not an empty list, when CUSTOM_CARD has no rows. Each per-card brand cursor is
     * closed before the next card is read.
     */
    public ArrayList<CustomCard> getCustomCardList( ) {
        ArrayList<CustomCard> customCardList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor cardCursor = db.query(TABLE_CUSTOM_CARD, null,null,null,null,null,null);
        if (cardCursor.moveToFirst()) {
            customCardList = new ArrayList<>();
            do {
                CustomCard customCard = parseCustomCard(cardCursor);
                Cursor brandCursor = db.query(TABLE_CUSTOM_BRAND, null,
                        CUSTOM_BRAND_ID + "=?",
                        new String[]{String.valueOf(customCard.customBrand.id)},
                        null,
                        null,
                        null);
                // If no brand row has this id, the card keeps the stub from parseCustomCard, with
                // only the id set.
                if (brandCursor.moveToFirst()) {
                    customCard.customBrand = parseCustomBrand(brandCursor);
                }
                brandCursor.close();
                customCardList.add(customCard);
            } while (cardCursor.moveToNext());
        }
        cardCursor.close();
        return customCardList;
    }

    public void insertCustomBrand (CustomBrand brand) {
        SQLiteDatabase db = DmApplication.getDB();
        ContentValues values = new ContentValues();
        values.put(CUSTOM_BRAND_ID, brand.id);
        values.put(CUSTOM_BRAND_NAME, brand.name);
        values.put(CUSTOM_BRAND_DESCRIPTION, brand.description);
        db.replace(TABLE_CUSTOM_BRAND, null, values);
    }

    /**
     * Returns null when the table is empty, but an empty list when rows exist and all of them are
     * filtered out.
     */
    public ArrayList<CustomBrand> getCustomBrandList( ) {
        ArrayList<CustomBrand> brandList = null;
        SQLiteDatabase db = DmApplication.getDB();
        Cursor brandCursor = db.query(TABLE_CUSTOM_BRAND, null, null,null,null,null,null);
        if (brandCursor.moveToFirst()) {
            brandList = new ArrayList<>();
            do {
                CustomBrand customBrand = parseCustomBrand(brandCursor);
                // Skips brands with no name or a non-positive id, such as rows that
                // insertCustomCard wrote from a stub brand whose name was never set.
                if (customBrand.name != null && customBrand.id > 0) {
                    brandList.add(customBrand);
                }
            } while (brandCursor.moveToNext());
        }
        brandCursor.close();
        return brandList;
    }

    /**
     * Removes only the card row. Its brand row stays in CUSTOM_BRAND and still appears in
     * getCustomBrandList.
     */
    public void deleteCustomCard (int id) {
        SQLiteDatabase db = DmApplication.getDB();
        db.delete(TABLE_CUSTOM_CARD, "id = ?",
                new String[] { String.valueOf (id) });
    }
}
