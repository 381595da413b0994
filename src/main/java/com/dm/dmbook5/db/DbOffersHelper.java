/*
 * Caches offers, their banners, details, categories and search hits in local SQLite tables and
 * rebuilds Offer and Category objects from them. Every public method gets the shared database from
 * DmApplication.getDB(). Reads start in OFFER_LIST, then join or look up OFFER_DETAILS,
 * OFFER_SEARCH or a merchant table by offer id, and attach banners to each offer. Writes come in
 * layers: insertOffer or insertOfferList store the list row and banners, updateOffer adds the
 * detail row, and the link methods attach category, subcategory or search keys to an offer id. The
 * list readers return null rather than an empty list when nothing matches.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.Category;
import com.dm.dmbook5.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the schema of the offer tables through the onCreate, onUpgrade and onClear hooks. The
 * column readers and updateOrInsert it calls are inherited, not defined here.
 */
public class DbOffersHelper extends AbstractHelper {

	/**
	 * One row per offer, keyed by a unique id, holding the fields shown in lists plus the brand
	 * and coupon flags.
	 */
	public static final String TABLE_OFFER_LIST = "OFFER_LIST";

	public static final String OFFER_LIST_ID = "id";
	public static final String OFFER_LIST_DISCOUNT = "discount";
	public static final String OFFER_LIST_DISCOUNT_VAL = "discount_value";
	public static final String OFFER_LIST_DISCOUNT_TYPE = "discount_value_type";
	public static final String OFFER_LIST_DISCOUNT_CUR = "discount_cur";
	public static final String OFFER_LIST_DISCOUNT_OLD_PRICE = "old_price";
	public static final String OFFER_LIST_SHORT_DESCRIPTION = "short_description";
	public static final String OFFER_LIST_LONG_DESCRIPTION = "long_description";
	public static final String OFFER_LIST_CREATOR_BRAND_NAME = "creator_brand_name";
	public static final String OFFER_LIST_CREATOR_BRAND_ID = "creator_brand_id";
	public static final String OFFER_LIST_CREATOR_BRAND_URL = "creator_brand_url";
	public static final String OFFER_LIST_MERCHANT_LOGO_URL_SMALL = "merchant_logo_small";
	/**
	 * Stored as INTEGER 1 or 0 by insertOfferList and read back as true only for exactly 1.
	 */
	public static final String OFFER_LIST_HAVE_COUPONS = "have_coupons";
	public static final String OFFER_LIST_MAY_TO_BUY = "may_to_buy";
	public static final String OFFER_LIST_LEGAL = "legal";

	/**
	 * Shares the offer id with OFFER_LIST. Besides the detail fields it carries category_id and
	 * subcategory_id, the only links used to find offers by category.
	 */
	public static final String TABLE_OFFER_DETAILS = "OFFER_DETAILS";

	private static final String OFFER_DETAILS_ID = "id";
	private static final String OFFER_DETAILS_MERCHANT_COUNT = "merchant_count";
	private static final String OFFER_DETAILS_SHOP_COUNT = "shop_count";
	private static final String OFFER_DETAILS_OLD_PRICE = "old_price";
	private static final String OFFER_DETAILS_CATEGORY_ID = "category_id";
	private static final String OFFER_DETAILS_DISCOUN_VALUE = "discount_value";
	private static final String OFFER_DETAILS_MERCHANT_URL = "merchant_url";
	private static final String OFFER_DETAILS_DISCOUN_VALUE_TYPE = "discount_value_type";
	public static final String OFFER_DETAILS_SUBCATEGORY_ID = "subcategory_id";
	public static final String OFFER_DETAILS_START_DATE = "start_date";
	public static final String OFFER_DETAILS_STOP_DATE = "stop_date";
	public static final String OFFER_DETAILS_SALE_START_DATE = "sale_start_date";
	public static final String OFFER_DETAILS_SALE_STOP_DATE = "sale_stop_date";
	public static final String OFFER_DETAILS_BUTTON_TEXT = "button_text";
	public static final String OFFER_DETAILS_COUPON_ZERO_COST = "coupon_zero_cost";
	public static final String OFFER_DETAILS_SHARE_URL = "share_url";
	public static final String OFFER_DETAILS_CERTIFICATE_URL = "certificate_url";
	/**
	 * Written as 1 or 0 by updateOffer and read back as true only when equal to 1.
	 */
	public static final String OFFER_DETAILS_RECENT = "recent";

	public static final String TABLE_OFFER_BANNER = "OFFER_BANNER";

	public static final String OFFER_BANNER_ID = "id";
	public static final String OFFER_BANNER_SIZE = "size";
	public static final String OFFER_BANNER_URL = "url";

	/**
	 * Main categories and subcategories share this table. A main category has subcategory_id 0; a
	 * subcategory row keeps its parent's id in id and its own id in subcategory_id.
	 */
	public static final String TABLE_OFFER_CATEGORIES = "OFFER_CATEGORY";

	public static final String OFFER_CATEGORY_ID = "id";
	public static final String OFFER_SUBCATEGORY_ID = "subcategory_id";
	public static final String OFFER_CATEGORY_NAME = "name";
	public static final String OFFER_CATEGORY_RECENT = "recent";
	private static final String OFFER_CATEGORY_TOTAL = "total";
	public static final String OFFER_CATEGORY_IMAGE_URL = "image_url";

	/**
	 * Maps a search text to offer ids. The pair is unique, so repeating a link leaves one row.
	 */
	private static final String TABLE_OFFER_SEARCH = "OFFER_SEARCH";
	private static final String OFFER_SEARCH_TEXT = "text";
	private static final String OFFER_SEARCH_OFFER_ID = "id";

	/**
	 * Map points for an offer. The unique key covers all three columns, so an offer may have many
	 * points but no exact duplicates.
	 */
	public static final String TABLE_OFFER_POINT = "OFFER_POINT";

	public static final String OFFER_POINT_ID = "id";
	public static final String OFFER_POINT_LAT = "lat";
	public static final String OFFER_POINT_LON = "lon";

	@Override
	public void onCreate(SQLiteDatabase pDb) {
		// Every CREATE uses IF NOT EXISTS, so running onCreate on a database that already has
		// these tables leaves them and their rows untouched. The UNIQUE id is what lets replace()
		// in the insert methods overwrite an existing offer instead of adding a second row.
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_LIST + "(" + OFFER_LIST_ID + " INTEGER UNIQUE," + OFFER_LIST_DISCOUNT + " TEXT,"
				+ OFFER_LIST_DISCOUNT_VAL + " TEXT," + OFFER_LIST_DISCOUNT_OLD_PRICE + " REAL," + OFFER_LIST_DISCOUNT_TYPE + " TEXT,"
				+ OFFER_LIST_DISCOUNT_CUR + " TEXT," + OFFER_LIST_SHORT_DESCRIPTION + " TEXT," + OFFER_LIST_LONG_DESCRIPTION + " TEXT,"
				+ OFFER_LIST_MERCHANT_LOGO_URL_SMALL + " TEXT," + OFFER_LIST_CREATOR_BRAND_ID + " INTEGER," + OFFER_LIST_MAY_TO_BUY + " INTEGER,"
				+ OFFER_LIST_HAVE_COUPONS + " INTEGER," + OFFER_LIST_CREATOR_BRAND_URL + " TEXT," + OFFER_LIST_LEGAL + " TEXT,"
				+ OFFER_LIST_CREATOR_BRAND_NAME + " TEXT" + ")");
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_DETAILS + "(" + OFFER_DETAILS_ID + " INTEGER UNIQUE," + OFFER_DETAILS_MERCHANT_COUNT
				+ " INTEGER," + OFFER_DETAILS_SHOP_COUNT + " INTEGER," + OFFER_DETAILS_SUBCATEGORY_ID + " INTEGER," + OFFER_DETAILS_OLD_PRICE + " REAL,"
				+ OFFER_DETAILS_DISCOUN_VALUE + " TEXT," + OFFER_DETAILS_MERCHANT_URL + " TEXT," + OFFER_DETAILS_RECENT + " INTEGER,"
				+ OFFER_DETAILS_DISCOUN_VALUE_TYPE + " TEXT," + OFFER_DETAILS_CATEGORY_ID + " INTEGER," + OFFER_DETAILS_START_DATE + " TEXT,"
				+ OFFER_DETAILS_STOP_DATE + " TEXT," + OFFER_DETAILS_SALE_START_DATE + " TEXT," + OFFER_DETAILS_SALE_STOP_DATE + " TEXT,"
				+ OFFER_DETAILS_BUTTON_TEXT + " TEXT," + OFFER_DETAILS_COUPON_ZERO_COST + " INTEGER," + OFFER_DETAILS_SHARE_URL + " TEXT,"
				+ OFFER_DETAILS_CERTIFICATE_URL + " TEXT" + ")");
		// ON CONFLICT REPLACE on the table constraint means even a plain insert of a duplicate
		// replaces the old row instead of failing.
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_POINT + "(" + OFFER_POINT_ID + " INTEGER," + OFFER_POINT_LAT + " REAL,"
				+ OFFER_POINT_LON + " REAL, UNIQUE (" + OFFER_POINT_ID + ", " + OFFER_POINT_LAT + ", " + OFFER_POINT_LON + ") ON CONFLICT REPLACE)");
		// Banners are unique on (id, size), so a new url under a size replaces its row.
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_BANNER + "(" + OFFER_BANNER_ID + " INTEGER," + OFFER_BANNER_SIZE + " TEXT,"
				+ OFFER_BANNER_URL + " TEXT, UNIQUE (" + OFFER_BANNER_ID + ", " + OFFER_BANNER_SIZE + ") ON CONFLICT REPLACE)");
		// A category's main row and its subcategory rows differ only by subcategory_id, so the
		// unique pair (id, subcategory_id) keeps exactly one row for each.
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_CATEGORIES + "(" + OFFER_CATEGORY_ID + " INTEGER," + OFFER_SUBCATEGORY_ID + " INTEGER,"
				+ OFFER_CATEGORY_NAME + " TEXT," + OFFER_CATEGORY_TOTAL + " INTEGER," + OFFER_CATEGORY_RECENT + " INTEGER," + OFFER_CATEGORY_IMAGE_URL
				+ " TEXT, UNIQUE (" + OFFER_CATEGORY_ID + ", " + OFFER_SUBCATEGORY_ID + ") ON CONFLICT REPLACE)");
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFER_SEARCH + "(" + OFFER_SEARCH_OFFER_ID + " INTEGER," + OFFER_SEARCH_TEXT + " TEXT, UNIQUE ("
				+ OFFER_SEARCH_OFFER_ID + ", " + OFFER_SEARCH_TEXT + ") ON CONFLICT REPLACE)");
	}

	@Override
	void onUpgrade(SQLiteDatabase pDb) {
		// Drops every offer table and loses all cached rows; nothing in this method creates them
		// again.
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_LIST);
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_BANNER);
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_DETAILS);
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_CATEGORIES);
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_SEARCH);
		pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFER_POINT);
	}

	@Override
	void onClear(SQLiteDatabase pDb) {
		// Unlike onUpgrade, this keeps the tables and only empties them.
		pDb.delete(TABLE_OFFER_LIST, null, null);
		pDb.delete(TABLE_OFFER_BANNER, null, null);
		pDb.delete(TABLE_OFFER_DETAILS, null, null);
		pDb.delete(TABLE_OFFER_CATEGORIES, null, null);
		pDb.delete(TABLE_OFFER_SEARCH, null, null);
		pDb.delete(TABLE_OFFER_POINT, null, null);
	}

	/**
	 * Builds an Offer from the cursor's current row without moving the cursor. Only OFFER_LIST
	 * columns are read, so the caller must add details and banners. Both flags become true only
	 * for a stored 1; any other number gives false.
	 */
	private Offer parseOfferList(Cursor pCursor) {
		Offer offer = new Offer();
		offer.id = findInt(pCursor, OFFER_LIST_ID);
		offer.discount = findString(pCursor, OFFER_LIST_DISCOUNT);
		offer.discountVal = findString(pCursor, OFFER_LIST_DISCOUNT_VAL);
		offer.discountType = findString(pCursor, OFFER_LIST_DISCOUNT_TYPE);
		offer.discountCur = findString(pCursor, OFFER_LIST_DISCOUNT_CUR);
		offer.oldPrice = findDouble(pCursor, OFFER_LIST_DISCOUNT_OLD_PRICE);
		offer.shortDescription = findString(pCursor, OFFER_LIST_SHORT_DESCRIPTION);
		offer.longDescription = findString(pCursor, OFFER_LIST_LONG_DESCRIPTION);
		offer.legal = findString(pCursor, OFFER_LIST_LEGAL);
		offer.creatorBrandName = findString(pCursor, OFFER_LIST_CREATOR_BRAND_NAME);
		offer.creatorMerchantid = findInt(pCursor, OFFER_LIST_CREATOR_BRAND_ID);
		offer.creatorMerchantUrl = findString(pCursor, OFFER_LIST_CREATOR_BRAND_URL);
		offer.merchantLogoUrlSmall = findString(pCursor, OFFER_LIST_MERCHANT_LOGO_URL_SMALL);
		offer.haveCoupons = 1 == findInt(pCursor, OFFER_LIST_HAVE_COUPONS);
		offer.mayToBuy = 1 == findInt(pCursor, OFFER_LIST_MAY_TO_BUY);
		return offer;
	}

	/**
	 * Writes the main category as one row and each subcategory as another, replacing any row with
	 * the same (id, subcategory_id) pair. subCategoryList must not be null, because the loop
	 * iterates it directly. Example: main 5 with subs 11 and 12 gives rows (5,0), (5,11) and
	 * (5,12). A subcategory whose id is 0 would land on (5,0) and overwrite the main row.
	 */
	public void insertOfferCategory(Category pCategory) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues contentValues = new ContentValues();
		// mainCat
		contentValues.put(OFFER_CATEGORY_ID, pCategory.id);
		// Subcategory id 0 is the marker that getOfferCategories uses to find main rows.
		contentValues.put(OFFER_SUBCATEGORY_ID, 0);
		contentValues.put(OFFER_CATEGORY_NAME, pCategory.name);
		contentValues.put(OFFER_CATEGORY_RECENT, pCategory.recent);
		contentValues.put(OFFER_CATEGORY_TOTAL, pCategory.total);
		contentValues.put(OFFER_CATEGORY_IMAGE_URL, pCategory.imageUrl);
		db.insertWithOnConflict(TABLE_OFFER_CATEGORIES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		// This one ContentValues is reused for every subcategory. Each pass puts all six keys
		// again, so no value from the previous subcategory is left behind.
		contentValues = new ContentValues();
		for (Category category : pCategory.subCategoryList) {
			contentValues.put(OFFER_CATEGORY_ID, pCategory.id);
			contentValues.put(OFFER_CATEGORY_NAME, category.name);
			contentValues.put(OFFER_CATEGORY_RECENT, category.recent);
			contentValues.put(OFFER_SUBCATEGORY_ID, category.id);
			contentValues.put(OFFER_CATEGORY_TOTAL, category.total);
			contentValues.put(OFFER_CATEGORY_IMAGE_URL, category.imageUrl);
			db.insertWithOnConflict(TABLE_OFFER_CATEGORIES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Removes main and subcategory rows alike. The category links of offers in OFFER_DETAILS are
	 * not touched.
	 */
	public void clearOfferCategories() {
		SQLiteDatabase db = DmApplication.getDB();
		db.delete(TABLE_OFFER_CATEGORIES, null, null);
	}

	/**
	 * Returns null when no main category exists. Otherwise it returns one Category per row with
	 * subcategory_id 0, and a second query per main row loads its subcategories. Because
	 * subcategories are read with subcategory_id above 0, the main row never appears among them.
	 * If a category has no subcategories, subCategoryList is not assigned and keeps whatever
	 * Category starts with.
	 */
	public ArrayList<Category> getOfferCategories() {
		ArrayList<Category> list = null;
		SQLiteDatabase db = DmApplication.getDB();
		Cursor mainCur = db.query(TABLE_OFFER_CATEGORIES, null, OFFER_SUBCATEGORY_ID + " =0", null, null, null, null);
		if (mainCur.moveToFirst()) {
			list = new ArrayList<Category>();
			do {
				Category cat = new Category();
				cat.id = findInt(mainCur, OFFER_CATEGORY_ID);
				cat.name = findString(mainCur, OFFER_CATEGORY_NAME);
				cat.recent = findInt(mainCur, OFFER_CATEGORY_RECENT) > 0;
				cat.imageUrl = findString(mainCur, OFFER_CATEGORY_IMAGE_URL);
				cat.total = findInt(mainCur, OFFER_CATEGORY_TOTAL);
				// The id column of a sub row holds the parent id and is matched here; the sub
				// row's own id sits in subcategory_id.
				Cursor subCur = db.query(TABLE_OFFER_CATEGORIES, null, OFFER_CATEGORY_ID + " =? AND " + OFFER_SUBCATEGORY_ID + " >0",
						new String[] { String.valueOf(cat.id) }, null, null, null);
				if (subCur.moveToFirst()) {
					ArrayList<Category> subList = new ArrayList<Category>();
					do {
						Category subCat = new Category();
						subCat.id = findInt(subCur, OFFER_SUBCATEGORY_ID);
						subCat.name = findString(subCur, OFFER_CATEGORY_NAME);
						subCat.recent = findInt(subCur, OFFER_CATEGORY_RECENT) > 0;
						subCat.total = findInt(subCur, OFFER_CATEGORY_TOTAL);
						subCat.imageUrl = findString(subCur, OFFER_CATEGORY_IMAGE_URL);
						subList.add(subCat);
					} while (subCur.moveToNext());
					cat.subCategoryList = subList;
				}
				// Closed inside the loop, so each main category's cursor is released before the
				// next one opens.
				subCur.close();
				list.add(cat);
			} while (mainCur.moveToNext());
		}
		mainCur.close();
		return list;
	}

	/**
	 * Returns null if the offer has no list row; a detail row alone is not enough. Otherwise the
	 * list fields are read first and appendDetails then overlays the detail fields, so detail
	 * values win where both exist. Banners are loaded last.
	 */
	public Offer getOfferById(int pOfferId) {
		SQLiteDatabase db = DmApplication.getDB();
		Offer offer = null;
		Cursor cur = db.query(TABLE_OFFER_LIST, null, OFFER_LIST_ID + "=?", new String[] { String.valueOf(pOfferId) }, null, null, null, "1");
		if (cur.moveToFirst()) {
			offer = parseOfferList(cur);
			offer = appendDetails(offer, db);
			offer.bannerList = getBanners(pOfferId, db);
		}
		cur.close();
		return offer;
	}

	/**
	 * Reads at most one detail row for the offer id and copies its fields onto the same Offer,
	 * which it also returns. With no detail row, the offer comes back unchanged.
	 */
	private Offer appendDetails(Offer pOffer, SQLiteDatabase pDb) {
		Cursor cursor = pDb.query(TABLE_OFFER_DETAILS, null, OFFER_DETAILS_ID + "=?", new String[] { String.valueOf(pOffer.id) }, null, null, null, "1");
		if (cursor.moveToFirst()) {
			pOffer.merchantCount = findInt(cursor, OFFER_DETAILS_MERCHANT_COUNT);
			pOffer.shopCount = findInt(cursor, OFFER_DETAILS_SHOP_COUNT);
			pOffer.subCategoryId = findInt(cursor, OFFER_DETAILS_SUBCATEGORY_ID);
			pOffer.startDate = findString(cursor, OFFER_DETAILS_START_DATE);
			pOffer.stopDate = findString(cursor, OFFER_DETAILS_STOP_DATE);
			pOffer.saleStartDate = findString(cursor, OFFER_DETAILS_SALE_START_DATE);
			pOffer.saleStopDate = findString(cursor, OFFER_DETAILS_SALE_STOP_DATE);
			pOffer.buttonText = findString(cursor, OFFER_DETAILS_BUTTON_TEXT);
			pOffer.couponZeroCost = findInt(cursor, OFFER_DETAILS_COUPON_ZERO_COST) > 0;
			pOffer.shareUrl = findString(cursor, OFFER_DETAILS_SHARE_URL);
			pOffer.certificateUrl = findString(cursor, OFFER_DETAILS_CERTIFICATE_URL);
			// a row made by the link methods has no discount; the list row's then stays
			String discountType = findString(cursor, OFFER_DETAILS_DISCOUN_VALUE_TYPE);
			if (discountType != null) {
				pOffer.discountType = discountType;
				pOffer.discountVal = findString(cursor, OFFER_DETAILS_DISCOUN_VALUE);
			}
			// Merchant url, old price and recent are copied without a check. They replace the list
			// values even when the row was made only by a link method.
			pOffer.merchantUrl = findString(cursor, OFFER_DETAILS_MERCHANT_URL);
			pOffer.oldPrice = findDouble(cursor, OFFER_DETAILS_OLD_PRICE);
			pOffer.recent = findInt(cursor, OFFER_DETAILS_RECENT) == 1;
		}
		cursor.close();
		return pOffer;
	}

	/**
	 * Finds offers whose detail row carries the given subcategory id by joining OFFER_LIST with
	 * the matching detail rows on the offer id. The inner join drops any offer that has no list
	 * row. Returns null when nothing matches.
	 */
	public ArrayList<Offer> getOffersBySubCategoryId(long cat_id) {

		ArrayList<Offer> list = null;

		// The id is a long concatenated into the SQL, so only a number can reach the statement.
		String SELECT_OFFERS_BY_SUBCAT_ID = "SELECT * FROM " + TABLE_OFFER_DETAILS + " WHERE " + OFFER_DETAILS_SUBCATEGORY_ID + "=" + cat_id;
		String table = TABLE_OFFER_LIST + " as OL inner join (" + SELECT_OFFERS_BY_SUBCAT_ID + ") as S on OL." + OFFER_LIST_ID + "=S." + OFFER_DETAILS_ID;

		SQLiteDatabase db = DmApplication.getDB();
		Cursor offerCur = db.query(table, null, null, null, null, null, null);
		if (offerCur.moveToFirst()) {
			list = new ArrayList<Offer>();
			do {
				Offer offer = parseOfferList(offerCur);
				// Set from the argument because parseOfferList does not read the subcategory.
				offer.subCategoryId = cat_id;
				offer.bannerList = getBanners(offer.id, db);
				list.add(offer);
			} while (offerCur.moveToNext());
		}
		offerCur.close();

		return list;
	}

	/**
	 * Same join as the subcategory query, but on category_id, which in this helper only
	 * linkOfferCategory writes. The subcategory id is not set on the results.
	 */
	public ArrayList<Offer> getOffersByCategoryId(int pCatId) {

		ArrayList<Offer> catalog = null;

		String SELECT_OFFERS_BY_CAT_ID = "SELECT * FROM " + TABLE_OFFER_DETAILS + " WHERE " + OFFER_DETAILS_CATEGORY_ID + "=" + pCatId;
		String table = TABLE_OFFER_LIST + " as OL inner join (" + SELECT_OFFERS_BY_CAT_ID + ") as S on OL." + OFFER_LIST_ID + "=S." + OFFER_DETAILS_ID;

		SQLiteDatabase db = DmApplication.getDB();
		Cursor catCur = db.query(table, null, null, null, null, null, null);
		if (catCur.moveToFirst()) {
			catalog = new ArrayList<>();
			do {
				Offer offer = parseOfferList(catCur);
				offer.bannerList = getBanners(offer.id, db);
				catalog.add(offer);
			} while (catCur.moveToNext());
		}
		catCur.close();

		return catalog;
	}

	/**
	 * Joins OFFER_LIST with a MERCHANT_OFFER table through its merchant_id and offer_id columns.
	 * This helper neither creates nor clears that table, so it must exist before this runs.
	 * Returns null when the merchant has no stored offers.
	 */
	public ArrayList<Offer> getOfferListByMerchant(int pMerchantId) {

		ArrayList<Offer> catalog = null;

		String SELECT_OFFERS_BY_MERCHANT_ID = "SELECT * FROM MERCHANT_OFFER WHERE merchant_id=" + pMerchantId;
		String table = DbOffersHelper.TABLE_OFFER_LIST + " as O inner join (" + SELECT_OFFERS_BY_MERCHANT_ID + ") as MO on O." + OFFER_LIST_ID
				+ "=MO.offer_id";

		SQLiteDatabase db = DmApplication.getDB();
		Cursor catCur = db.query(table, null, null, null, null, null, null);
		if (catCur.moveToFirst()) {
			catalog = new ArrayList<>();
			do {
				Offer offer = parseOfferList(catCur);
				offer.bannerList = getBanners(offer.id, db);
				catalog.add(offer);
			} while (catCur.moveToNext());
		}
		catCur.close();

		return catalog;
	}

	/**
	 * Writes one offer's list row and banners without a transaction. Columns not put here, such as
	 * the coupon flags and brand url, keep their stored values when the row exists and start empty
	 * when the row is created.
	 */
	public void insertOffer(Offer pOffer) {
		SQLiteDatabase db = DmApplication.getDB();

		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFER_LIST_ID, pOffer.id);
		contentValues.put(OFFER_LIST_DISCOUNT, pOffer.discount);
		contentValues.put(OFFER_LIST_DISCOUNT_VAL, pOffer.discountVal);
		contentValues.put(OFFER_LIST_DISCOUNT_TYPE, pOffer.discountType);
		contentValues.put(OFFER_LIST_DISCOUNT_CUR, pOffer.discountCur);
		contentValues.put(OFFER_LIST_DISCOUNT_OLD_PRICE, pOffer.oldPrice);
		contentValues.put(OFFER_LIST_SHORT_DESCRIPTION, pOffer.shortDescription);
		contentValues.put(OFFER_LIST_LONG_DESCRIPTION, pOffer.longDescription);
		contentValues.put(OFFER_LIST_LEGAL, pOffer.legal);
		contentValues.put(OFFER_LIST_CREATOR_BRAND_NAME, pOffer.creatorBrandName);
		contentValues.put(OFFER_LIST_CREATOR_BRAND_ID, pOffer.creatorMerchantid);
		contentValues.put(OFFER_LIST_MERCHANT_LOGO_URL_SMALL, pOffer.merchantLogoUrlSmall);
		// update first so columns not set here keep their stored values
		int count = db.update(TABLE_OFFER_LIST, contentValues, OFFER_LIST_ID + "=?", new String[] { String.valueOf(pOffer.id) });
		if (count == 0) {
			// Runs only when no row has this id, so it amounts to an insert; because id is UNIQUE,
			// a second row cannot appear.
			db.replace(TABLE_OFFER_LIST, null, contentValues);
		}

		// bannerList must not be null. Each size in the map replaces that size's stored url; sizes
		// absent from the map keep their old rows.
		for (Map.Entry<String, String> entry : pOffer.bannerList.entrySet()) {
			contentValues = new ContentValues();
			contentValues.put(OFFER_BANNER_ID, pOffer.id);
			contentValues.put(OFFER_BANNER_URL, entry.getValue());
			contentValues.put(OFFER_BANNER_SIZE, entry.getKey());
			db.insertWithOnConflict(TABLE_OFFER_BANNER, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Unlike insertOffer, each offer's list row is replaced whole, so every list column, including
	 * the coupon flags and brand url, is rewritten. All offers and banners go into one
	 * transaction, committed after the last one. An empty list does nothing and opens no
	 * transaction.
	 */
	public void insertOfferList(ArrayList<Offer> pOffers) {
		if (pOffers.size() > 0) {

			SQLiteDatabase db = DmApplication.getDB();
			db.beginTransaction();

			ContentValues contentValues;
			for (Offer offer : pOffers) {
				contentValues = new ContentValues();
				contentValues.put(OFFER_LIST_ID, offer.id);
				contentValues.put(OFFER_LIST_DISCOUNT, offer.discount);
				contentValues.put(OFFER_LIST_DISCOUNT_VAL, offer.discountVal);
				contentValues.put(OFFER_LIST_DISCOUNT_TYPE, offer.discountType);
				contentValues.put(OFFER_LIST_DISCOUNT_CUR, offer.discountCur);
				contentValues.put(OFFER_LIST_DISCOUNT_OLD_PRICE, offer.oldPrice);
				contentValues.put(OFFER_LIST_SHORT_DESCRIPTION, offer.shortDescription);
				contentValues.put(OFFER_LIST_LONG_DESCRIPTION, offer.longDescription);
				contentValues.put(OFFER_LIST_LEGAL, offer.legal);
				contentValues.put(OFFER_LIST_CREATOR_BRAND_NAME, offer.creatorBrandName);
				contentValues.put(OFFER_LIST_CREATOR_BRAND_ID, offer.creatorMerchantid);
				contentValues.put(OFFER_LIST_CREATOR_BRAND_URL, offer.creatorMerchantUrl);
				contentValues.put(OFFER_LIST_HAVE_COUPONS, offer.haveCoupons ? 1 : 0);
				contentValues.put(OFFER_LIST_MAY_TO_BUY, offer.mayToBuy ? 1 : 0);
				contentValues.put(OFFER_LIST_MERCHANT_LOGO_URL_SMALL, offer.merchantLogoUrlSmall);
				db.replace(TABLE_OFFER_LIST, null, contentValues);

				for (Map.Entry<String, String> entry : offer.bannerList.entrySet()) {
					contentValues = new ContentValues();
					contentValues.put(OFFER_BANNER_ID, offer.id);
					contentValues.put(OFFER_BANNER_URL, entry.getValue());
					contentValues.put(OFFER_BANNER_SIZE, entry.getKey());
					db.insertWithOnConflict(TABLE_OFFER_BANNER, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}

			// Marking success before ending is what commits the transaction; ending without it
			// would roll back every row written above.
			db.setTransactionSuccessful();
			db.endTransaction();

		}
	}

	/**
	 * Empties only OFFER_LIST. Banners, details, categories and search links stay, and readers
	 * that join on OFFER_LIST then find nothing for those ids.
	 */
	public void clearOfferList() {
		SQLiteDatabase db = DmApplication.getDB();
		db.delete(TABLE_OFFER_LIST, null, null);
	}

	/**
	 * Passes only the offer id and the subcategory id to updateOrInsert, so it can create a detail
	 * row that has no other details yet.
	 */
	public void linkOfferSubcategory(int pOfferId, long pCatId) {
		SQLiteDatabase db = DmApplication.getDB();

		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFER_DETAILS_ID, pOfferId);
		contentValues.put(OFFER_DETAILS_SUBCATEGORY_ID, pCatId);
		updateOrInsert(db, TABLE_OFFER_DETAILS, contentValues, OFFER_DETAILS_ID + "=?", new String[] { String.valueOf(pOfferId) });
	}

	/**
	 * Writes the list row first through insertOffer, then the detail row. The category and
	 * subcategory ids are not among these values; they come from the link methods.
	 */
	public void updateOffer(Offer pOffer) {
		insertOffer(pOffer);

		SQLiteDatabase db = DmApplication.getDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFER_DETAILS_ID, pOffer.id);
		contentValues.put(OFFER_DETAILS_MERCHANT_COUNT, pOffer.merchantCount);
		contentValues.put(OFFER_DETAILS_SHOP_COUNT, pOffer.shopCount);
		contentValues.put(OFFER_DETAILS_START_DATE, pOffer.startDate);
		contentValues.put(OFFER_DETAILS_STOP_DATE, pOffer.stopDate);
		contentValues.put(OFFER_DETAILS_SALE_START_DATE, pOffer.saleStartDate);
		contentValues.put(OFFER_DETAILS_SALE_STOP_DATE, pOffer.saleStopDate);
		contentValues.put(OFFER_DETAILS_BUTTON_TEXT, pOffer.buttonText);
		// Stored as a boolean; appendDetails reads it back as true for any stored value above 0.
		contentValues.put(OFFER_DETAILS_COUPON_ZERO_COST, pOffer.couponZeroCost);
		contentValues.put(OFFER_DETAILS_SHARE_URL, pOffer.shareUrl);
		contentValues.put(OFFER_DETAILS_CERTIFICATE_URL, pOffer.certificateUrl);
		contentValues.put(OFFER_DETAILS_DISCOUN_VALUE, pOffer.discountVal);
		contentValues.put(OFFER_DETAILS_MERCHANT_URL, pOffer.merchantUrl);
		contentValues.put(OFFER_DETAILS_DISCOUN_VALUE_TYPE, pOffer.discountType);
		contentValues.put(OFFER_DETAILS_OLD_PRICE, pOffer.oldPrice);
		contentValues.put(OFFER_DETAILS_RECENT, pOffer.recent ? 1 : 0);
		updateOrInsert(db, TABLE_OFFER_DETAILS, contentValues, OFFER_DETAILS_ID + "=?", new String[] { String.valueOf(pOffer.id) });
	}

	/**
	 * Links an exact search text to an offer; repeating the same pair leaves one row.
	 */
	public void linkOfferSearch(int pOfferId, String pText) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFER_SEARCH_OFFER_ID, pOfferId);
		contentValues.put(OFFER_SEARCH_TEXT, pText);
		db.replace(TABLE_OFFER_SEARCH, null, contentValues);
	}

	/**
	 * Returns the offers linked to exactly this text, or null if there are none. The match uses =,
	 * so case and spacing must agree. A null text becomes the string "null" through String.valueOf
	 * and is matched literally.
	 */
	public ArrayList<Offer> getOffersBySearch(String text) {

		ArrayList<Offer> catalog = null;
		SQLiteDatabase db = DmApplication.getDB();

		// the search text is bound as an argument of the subquery
		String SELECT_OFFERS_BY_SEARCH = "SELECT * FROM " + TABLE_OFFER_SEARCH + " WHERE " + OFFER_SEARCH_TEXT + "=?";
		String table = TABLE_OFFER_LIST + " as OL inner join (" + SELECT_OFFERS_BY_SEARCH + ") as S on OL." + OFFER_LIST_ID + "=S." + OFFER_SEARCH_OFFER_ID;

		// The selection is null, so the single argument binds to the ? inside the joined subquery.
		Cursor catCur = db.query(table, null, null, new String[] { String.valueOf(text) }, null, null, null);
		if (catCur.moveToFirst()) {
			catalog = new ArrayList<>();
			do {
				Offer offer = parseOfferList(catCur);
				offer.bannerList = getBanners(offer.id, db);
				catalog.add(offer);
			} while (catCur.moveToNext());
		}
		catCur.close();

		return catalog;
	}

	/**
	 * Returns every stored list row with its banners but without details, or null when the table
	 * is empty.
	 */
	public ArrayList<Offer> getOfferList() {
		ArrayList<Offer> catalog = null;
		SQLiteDatabase db = DmApplication.getDB();
		Cursor catCur = db.query(TABLE_OFFER_LIST, null, null, null, null, null, null);
		if (catCur.moveToFirst()) {
			catalog = new ArrayList<>();
			do {
				Offer offer = parseOfferList(catCur);
				offer.bannerList = getBanners(offer.id, db);
				catalog.add(offer);
			} while (catCur.moveToNext());
		}
		catCur.close();
		return catalog;
	}

	/**
	 * Never returns null. Size is the map key; the table holds one row per size.
	 */
	private HashMap<String, String> getBanners(int pOfferId, SQLiteDatabase pDb) {
		HashMap<String, String> banners = new HashMap<String, String>();
		Cursor bannerCur = pDb.query(TABLE_OFFER_BANNER, null, OFFER_BANNER_ID + "=?", new String[] { String.valueOf(pOfferId) }, null, null, null);
		if (bannerCur.moveToFirst()) {
			do {
				banners.put(findString(bannerCur, OFFER_BANNER_SIZE), findString(bannerCur, OFFER_BANNER_URL));
			} while (bannerCur.moveToNext());
		}
		bannerCur.close();
		return banners;
	}

	/**
	 * Same pattern as linkOfferSubcategory, but for the category id; getOffersByCategoryId finds
	 * offers only through this column.
	 */
	public void linkOfferCategory(int pOfferId, int pCatId) {

		SQLiteDatabase db = DmApplication.getDB();

		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFER_DETAILS_ID, pOfferId);
		contentValues.put(OFFER_DETAILS_CATEGORY_ID, pCatId);
		updateOrInsert(db, TABLE_OFFER_DETAILS, contentValues, OFFER_DETAILS_ID + "=?", new String[] { String.valueOf(pOfferId) });
	}

}
