/*
 * Keeps a local SQLite cache of merchants, shops, categories, offer and search links, banners,
 * shop phones, orders and service flags, and rebuilds the model objects from it. Write methods
 * store rows keyed by merchant or shop id, mostly through replace() or updateOrInsert, so writing
 * the same id again overwrites rather than duplicates. Merchant list readers take rows from the
 * MERCHANT table, usually inner-joined against a filter table (details, offer link, search text or
 * service), then run one extra banner query per row. Only the single-item readers getMerchantById
 * and getShopById also merge the details rows, so a merchant appears in any result only once its
 * list row has been written.
 */
package com.dm.dmbook5.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.model.Category;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Order;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every public method fetches the database from DmApplication.getDB() on each call, while the
 * onCreate, onClear and onUpgrade overrides work on the database they are handed.
 */
public class DbMerchantHelper extends AbstractHelper {
	/**
	 * Table names; thirteen tables are created, cleared and dropped together by the three
	 * overrides below.
	 */
	private static final String TABLE_SHOP_BANNER = "SHOP_BANNER";
	private static final String TABLE_MERCHANT_BANNER = "MERCHANT_BANNER";
	public static final String TABLE_MERCHANT_ORDER = "MERCHANT_ORDER";
	public static final String TABLE_MERCHANT_OFFER = "MERCHANT_OFFER";
	public static final String TABLE_SHOP_OFFER = "SHOP_OFFER";
	public static final String TABLE_MERCHANT_SERVICE = "MERCHANT_SERVICE";
	private static final String TABLE_MERCHANT_SEARCH = "MERCHANT_SEARCH";
	private static final String TABLE_SHOP_PHONE = "SHOP_PHONE";
	public static final String TABLE_SHOP_LIST = "SHOP_LIST";
	public static final String TABLE_SHOP_DETAILS = "SHOP_DETAILS";
	public static final String TABLE_MERCHANT_LIST = "MERCHANT";
	public static final String TABLE_MERCHANT_CATEGORIES = "MERCHANT_CATEGORY";
	public static final String TABLE_MERCHANT_DETAILS = "MERCHANT_DETAILS";

	/**
	 * Columns of the MERCHANT list table, the row every merchant reader starts from.
	 */
	public static final String MERCHANT_LIST_ID = "id";
	public static final String MERCHANT_LIST_NAME = "name";
	public static final String MERCHANT_LIST_RECENT = "recent";
	public static final String MERCHANT_LIST_DISCOUNT = "discount";
	public static final String MERCHANT_LIST_BONUS = "bonus";
	public static final String MERCHANT_LIST_DISCOUNT_VALUE = "discount_value";
	public static final String MERCHANT_LIST_DISCOUNT_TYPE = "discount_value_type";
	public static final String MERCHANT_LIST_HAS_OFFERS = "has_offers";
	public static final String MERCHANT_LIST_SHOPS_COUNT = "shops_count";
	public static final String MERCHANT_LIST_OFFER_COUNT = "offer_count";

	/**
	 * Category rows: a top-level category has subcategory_id 0, and a subcategory row keeps its
	 * parent's id in "id" and its own id in "subcategory_id".
	 */
	public static final String MERCHANT_CATEGORIES_ID = "id";
	public static final String MERCHANT_CATEGORIES_NAME = "name";
	public static final String MERCHANT_CATEGORIES_RECENT = "recent";
	public static final String MERCHANT_CATEGORIES_IMAGE_URL = "image_url";
	public static final String MERCHANT_CATEGORIES_TOTAL = "total";
	public static final String MERCHANT_SUBCATEGORIES_ID = "subcategory_id";

	/**
	 * Columns of the merchant details table, keyed by the merchant id in "id".
	 */
	public static final String MERCHANT_DETAILS_CATEGORY_ID = "category_id";
	public static final String MERCHANT_DETAILS_SUBCATEGORY_ID = "subcategory_id";
	public static final String MERCHANT_DETAILS_EMAIL = "email";
	public static final String MERCHANT_DETAILS_ID = "id";
	public static final String MERCHANT_DETAILS_FAVORITE = "favorite";
	public static final String MERCHANT_DETAILS_INFO = "info";
	public static final String MERCHANT_DETAILS_WEB = "web";
	public static final String MERCHANT_DETAILS_PHONE = "phone";
	public static final String MERCHANT_DETAILS_PHONE_ORDERS = "phone_orders";
	/**
	 * These two names differ from the list table's discount columns, so a SELECT * join of list
	 * and details yields no second column with the same name for findString to confuse.
	 */
	public static final String MERCHANT_DETAILS_DISCOUNT_VALUE = "discount_value_details";
	public static final String MERCHANT_DETAILS_DISCOUNT_TYPE = "discount_value_type_details";

	/**
	 * Columns of the shop list table; SHOP_ID below is its key.
	 */
	public static final String SHOP_LIST_MERCHANT_ID = "merchant_id";
	public static final String SHOP_LIST_NAME = "name";
	public static final String SHOP_LIST_ADDRESS = "address";
	private static final String SHOP_LIST_LAT = "lat";
	private static final String SHOP_LIST_LON = "lon";
	private static final String SHOP_LIST_PLACE = "place";

	/**
	 * Shop details columns, keyed by SHOP_ID like the shop list table.
	 */
	private static final String SHOP_DETAILS_INFO = "info";
	private static final String SHOP_DETAILS_MERCHANT_PHONE = "merchant_phone";
	private static final String SHOP_DETAILS_SCHEDULE = "schedule";

	/**
	 * Link table pairing a shop with an offer; one shop can carry many offers and one offer many
	 * shops.
	 */
	public static final String SHOP_OFFER_OFFER_ID = "offer_id";
	public static final String SHOP_OFFER_SHOP_ID = "shop_id";

	/**
	 * Key column text shared by the shop list and shop details tables.
	 */
	public static final String SHOP_ID = "id";

	/**
	 * A merchant counts as a service merchant when it has a row here; the flag column is what
	 * getMerchantsOnline filters on.
	 */
	public static final String MERCHANT_SERVICE = "service";
	public static final String MERCHANT_SERVICE_ID = "id";

	/**
	 * Phone rows: one shop id can hold several numbers.
	 */
	private static final String SHOP_PHONE_ID = "id";
	private static final String SHOP_PHONE_NUMBER = "number";

	/**
	 * Link table pairing a merchant with an offer.
	 */
	public static final String MERCHANT_OFFER_OFFER_ID = "offer_id";
	public static final String MERCHANT_OFFER_MERCHANT_ID = "merchant_id";

	/**
	 * Search text stored per merchant; lookups compare it for exact equality.
	 */
	private static final String MERCHANT_SEARCH_TEXT = "text";

	/**
	 * Merchant id column of the search table; the joins match it against the list table's id.
	 */
	private static final String MERCHANT_SEARCH_MERCHANT_ID = "id";

	/**
	 * Column names of the MERCHANT_BANNER table; "id" there is the merchant id.
	 */
	private static final String MERCHANT_LOGO_SIZE = "size";
	private static final String MERCHANT_LOGO_URL = "url";
	private static final String MERCHANT_LOGO_MERCHANT_ID = "id";

	/**
	 * Column names of the SHOP_BANNER table; "id" there is the shop id.
	 */
	private static final String SHOP_BANNER_ID = "id";
	private static final String SHOP_BANNER_SIZE = "size";
	private static final String SHOP_BANNER_URL = "url";
	
	/**
	 * Order rows are keyed by merchant id: getOrder looks them up with the merchant id it is
	 * given.
	 */
	public static final String MERCHANT_ORDER_DETAILS = "details";
	public static final String MERCHANT_ORDER_URL = "url";
	public static final String MERCHANT_ORDER_ID = "id";

	/**
	 * Each statement uses IF NOT EXISTS, so running this on a database that already has a table
	 * leaves that table and its rows as they are.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE id makes replace() on an existing merchant delete the old row and insert the
		// new one.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_LIST + "("
				+ MERCHANT_LIST_ID + " INTEGER UNIQUE," + MERCHANT_LIST_NAME
				+ " TEXT," + MERCHANT_LIST_SHOPS_COUNT + " INTEGER,"
				+ MERCHANT_LIST_RECENT + " INTEGER," + MERCHANT_LIST_DISCOUNT
				+ " TEXT," + MERCHANT_LIST_HAS_OFFERS + " INTEGER,"
				+ MERCHANT_LIST_BONUS + " TEXT," + MERCHANT_LIST_DISCOUNT_TYPE
				+ " TEXT," + MERCHANT_LIST_DISCOUNT_VALUE + " TEXT,"
				+ MERCHANT_LIST_OFFER_COUNT + " INTEGER)");

		// One details row per merchant; it holds the category links, favorite flag and contact
		// fields.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_DETAILS
				+ "(" + MERCHANT_DETAILS_ID + " INTEGER UNIQUE,"
				+ MERCHANT_DETAILS_SUBCATEGORY_ID + " INTEGER,"
				+ MERCHANT_DETAILS_CATEGORY_ID + " INTEGER,"
				+ MERCHANT_DETAILS_FAVORITE + " INTEGER,"
				+ MERCHANT_DETAILS_EMAIL + " TEXT,"
				+ MERCHANT_DETAILS_WEB + " TEXT,"
				+ MERCHANT_DETAILS_INFO + " TEXT,"
				+ MERCHANT_DETAILS_PHONE_ORDERS + " TEXT,"
				+ MERCHANT_DETAILS_DISCOUNT_VALUE + " TEXT,"
				+ MERCHANT_DETAILS_DISCOUNT_TYPE + " TEXT,"
				+ MERCHANT_DETAILS_PHONE + " TEXT)");
		
		// One order row per merchant id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_ORDER + "(" +
				MERCHANT_ORDER_ID + " INTEGER UNIQUE," + 
				MERCHANT_ORDER_DETAILS + " TEXT," + 
				MERCHANT_ORDER_URL + " TEXT)");
		
		// The unique pair lets the same number be stored twice for a shop without duplicating the
		// row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_PHONE + "(" +
				SHOP_PHONE_ID + " INTEGER," +
				SHOP_PHONE_NUMBER + " TEXT," + 
				" UNIQUE" + 
				"(" + SHOP_PHONE_ID + ", " + SHOP_PHONE_NUMBER + ") ON CONFLICT REPLACE)");
		
		// The unique pair keeps a merchant-offer link stored once however often it is linked.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_OFFER
				+ "(" + MERCHANT_OFFER_MERCHANT_ID + " INTEGER,"
				+ MERCHANT_OFFER_OFFER_ID + " INTEGER," + " UNIQUE" + " ("
				+ MERCHANT_OFFER_MERCHANT_ID + ", " + MERCHANT_OFFER_OFFER_ID
				+ ") ON CONFLICT REPLACE)");

		// One service row per merchant id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_SERVICE
				+ "(" + MERCHANT_SERVICE_ID + " INTEGER UNIQUE,"
				+ MERCHANT_SERVICE + " INTEGER)");

		// The unique pair keeps each shop-offer link once.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_OFFER + "("
				+ SHOP_OFFER_SHOP_ID + " INTEGER," + SHOP_OFFER_OFFER_ID + " INTEGER," + " UNIQUE" + " ("
				+ SHOP_OFFER_SHOP_ID + ", " + SHOP_OFFER_OFFER_ID + ") ON CONFLICT REPLACE)");

		// Uniqueness on (id, subcategory_id) lets a parent and its subcategories share "id" while
		// each stays a separate row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_CATEGORIES
				+ "(" + MERCHANT_CATEGORIES_ID + " INTEGER," + MERCHANT_SUBCATEGORIES_ID + " INTEGER,"
				+ MERCHANT_CATEGORIES_NAME + " TEXT,"
				+ MERCHANT_CATEGORIES_TOTAL + " INTEGER,"
				+ MERCHANT_CATEGORIES_RECENT + " INTEGER,"
				+ MERCHANT_CATEGORIES_IMAGE_URL + " TEXT," + " UNIQUE" + " ("
				+ MERCHANT_CATEGORIES_ID + ", " + MERCHANT_SUBCATEGORIES_ID + ") ON CONFLICT REPLACE)");

		// lat and lon are REAL so coordinates keep their fraction.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_LIST + "("
				+ SHOP_ID + " INTEGER UNIQUE," + SHOP_LIST_MERCHANT_ID
				+ " INTEGER," + SHOP_LIST_NAME + " TEXT," + SHOP_LIST_ADDRESS
				+ " TEXT," + SHOP_LIST_LAT + " REAL," + SHOP_LIST_LON + " REAL,"
				+ SHOP_LIST_PLACE + " TEXT)");

		// One details row per shop id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_DETAILS + "("
				+ SHOP_ID + " INTEGER UNIQUE," + SHOP_DETAILS_INFO
				+ " TEXT," + SHOP_DETAILS_MERCHANT_PHONE + " TEXT,"
				+ SHOP_DETAILS_SCHEDULE + " TEXT)");

		// A merchant can have many search texts, but each (merchant, text) pair is stored once.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_SEARCH + "("
				+ MERCHANT_SEARCH_MERCHANT_ID + " INTEGER," + MERCHANT_SEARCH_TEXT
				+ " TEXT," + " UNIQUE" + " (" + MERCHANT_SEARCH_MERCHANT_ID
				+ ", " + MERCHANT_SEARCH_TEXT + ") ON CONFLICT REPLACE)");

		// Uniqueness is on (id, size), so a new URL under a size replaces its row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MERCHANT_BANNER + "("
				+ MERCHANT_LOGO_MERCHANT_ID + " INTEGER," + MERCHANT_LOGO_SIZE
				+ " TEXT," + MERCHANT_LOGO_URL + " TEXT," + " UNIQUE" + " ("
				+ MERCHANT_LOGO_MERCHANT_ID + ", " + MERCHANT_LOGO_SIZE
				+ ") ON CONFLICT REPLACE)");

		// Like MERCHANT_BANNER, uniqueness on (id, size) leaves one URL per shop and size.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOP_BANNER + "("
				+ SHOP_BANNER_ID + " INTEGER," + SHOP_BANNER_SIZE + " SIZE,"
				+ SHOP_BANNER_URL + " TEXT," + " UNIQUE" + " (" + SHOP_BANNER_ID
				+ ", " + SHOP_BANNER_SIZE + ") ON CONFLICT REPLACE)");
	}

	/**
	 * Deletes every row of all thirteen tables but keeps the tables, so later writes need no
	 * onCreate.
	 */
	@Override
	void onClear(SQLiteDatabase db) {
		db.delete(TABLE_MERCHANT_LIST, null, null);
		db.delete(TABLE_MERCHANT_DETAILS, null, null);
		db.delete(TABLE_MERCHANT_CATEGORIES, null, null);
		db.delete(TABLE_MERCHANT_OFFER, null, null);
		db.delete(TABLE_SHOP_LIST, null, null);
		db.delete(TABLE_SHOP_DETAILS, null, null);
		db.delete(TABLE_SHOP_OFFER, null, null);
		db.delete(TABLE_MERCHANT_SEARCH, null, null);
		db.delete(TABLE_MERCHANT_BANNER, null, null);
		db.delete(TABLE_SHOP_BANNER, null, null);
		db.delete(TABLE_MERCHANT_ORDER, null, null);
		db.delete(TABLE_MERCHANT_SERVICE, null, null);
		db.delete(TABLE_SHOP_PHONE, null, null);
	}

	/**
	 * Drops all thirteen tables; this method creates none of them again.
	 */
	@Override
	void onUpgrade(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_DETAILS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_CATEGORIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_OFFER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_DETAILS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_OFFER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_SEARCH);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_BANNER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_BANNER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_ORDER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_SERVICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOP_PHONE);
	}

	/**
	 * The cursor must already sit on a row. Booleans come back as integers, and any value above 0
	 * counts as true. Columns are looked up by name, so this also works on the join cursors, whose
	 * list column names are unique.
	 */
	private Merchant parseMerchantList(Cursor cursor) {
		Merchant merchant = new Merchant();
		merchant.id = findInt(cursor, MERCHANT_LIST_ID);
		merchant.name = findString(cursor, MERCHANT_LIST_NAME);
		merchant.recent = findInt(cursor, MERCHANT_LIST_RECENT) > 0;
		merchant.discount = findString(cursor, MERCHANT_LIST_DISCOUNT);
		merchant.discountVal = findString(cursor, MERCHANT_LIST_DISCOUNT_VALUE);
		merchant.discountType = findString(cursor, MERCHANT_LIST_DISCOUNT_TYPE);
		merchant.bonus = findString(cursor, MERCHANT_LIST_BONUS);
		merchant.hasOffers = findInt(cursor, MERCHANT_LIST_HAS_OFFERS) > 0;
		merchant.shopsCount = findInt(cursor, MERCHANT_LIST_SHOPS_COUNT);
		merchant.offersCount = findInt(cursor, MERCHANT_LIST_OFFER_COUNT);
		return merchant;
	}

	/**
	 * Details are applied only when a details row exists. Its discount type and value overwrite
	 * the ones parsed from the list row only when they were stored; a row made by the link or
	 * favorite methods has them NULL.
	 */
	private Merchant appendDetails(Merchant merchant, SQLiteDatabase db) {
		// Merchant id is used for both the details and service lookups below.
		String whereClause = MERCHANT_DETAILS_ID + "=?";
		String[] whereArgs = { String.valueOf(merchant.id) };

		Cursor cursor = db.query(TABLE_MERCHANT_DETAILS, null, whereClause,
				whereArgs, null, null, null, "1");
		// Without a details row the merchant keeps only what the list row gave it.
		if (cursor.moveToFirst()) {
			merchant.email = findString(cursor, MERCHANT_DETAILS_EMAIL);
			merchant.favorite = findInt(cursor, MERCHANT_DETAILS_FAVORITE) > 0;
			merchant.info = findString(cursor, MERCHANT_DETAILS_INFO);
			merchant.web = findString(cursor, MERCHANT_DETAILS_WEB);
			merchant.phoneOrders = findString(cursor,
					MERCHANT_DETAILS_PHONE_ORDERS);
			merchant.phone = findString(cursor, MERCHANT_DETAILS_PHONE);
			String discountType = findString(cursor, MERCHANT_DETAILS_DISCOUNT_TYPE);
			if (discountType != null) {
				merchant.discountType = discountType;
				merchant.discountVal = findString(cursor, MERCHANT_DETAILS_DISCOUNT_VALUE);
			}
		}
		cursor.close();
		
		// Only the presence of a service row is checked here; its flag value is never read.
		Cursor cursorOnline = db.query(TABLE_MERCHANT_SERVICE, null, whereClause,
				whereArgs, null, null, null, "1");
		
		if (cursorOnline.moveToFirst()) {
			merchant.service = true;
		}
		cursorOnline.close();

		return merchant;
	}

	/**
	 * Fills a shop already parsed from the list table with its details row and its phone numbers.
	 */
	private Shop appendDetails(Shop shop, SQLiteDatabase db) {
		String whereClause = SHOP_ID + "=?";
		String[] whereArgs = { String.valueOf(shop.id) };

		Cursor cursor = db.query(TABLE_SHOP_DETAILS, null, whereClause,
				whereArgs, null, null, null, "1");

		// With no details row, info, schedule and merchantPhone stay as parseShop left them.
		if (cursor.moveToFirst()) {
			shop.info = findString(cursor, SHOP_DETAILS_INFO);
			shop.schedule = findString(cursor, SHOP_DETAILS_SCHEDULE);
			shop.merchantPhone = findString(cursor, SHOP_DETAILS_MERCHANT_PHONE);
		}
		cursor.close();

		// phoneList is always replaced, by an empty list when the shop has no phone rows.
		shop.phoneList = getShopPhones(shop.id, db);

		return shop;
	}

	/**
	 * The cursor must sit on a shop list row, or a join row that contains the shop list columns.
	 */
	private Shop parseShop(Cursor cursor) {
		Shop shop = new Shop();
		shop.id = findInt(cursor, SHOP_ID);
		shop.merchantId = findInt(cursor, SHOP_LIST_MERCHANT_ID);
		shop.address = findString(cursor, SHOP_LIST_ADDRESS);
		shop.name = findString(cursor, SHOP_LIST_NAME);
		shop.lat = findDouble(cursor, SHOP_LIST_LAT);
		shop.lon = findDouble(cursor, SHOP_LIST_LON);
		shop.place = findString(cursor, SHOP_LIST_PLACE);
		return shop;
	}

	/**
	 * replace() rewrites the whole row, so every list column is put here, as in insertMerchantList.
	 */
	public void insertMerchant(Merchant merchant) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_LIST_ID, merchant.id);
		values.put(MERCHANT_LIST_NAME, merchant.name);
		values.put(MERCHANT_LIST_SHOPS_COUNT, merchant.shopsCount);
		values.put(MERCHANT_LIST_OFFER_COUNT, merchant.offersCount);
		values.put(MERCHANT_LIST_RECENT, merchant.recent);
		values.put(MERCHANT_LIST_DISCOUNT, merchant.discount);
		values.put(MERCHANT_LIST_BONUS, merchant.bonus);
		values.put(MERCHANT_LIST_DISCOUNT_VALUE, merchant.discountVal);
		values.put(MERCHANT_LIST_DISCOUNT_TYPE, merchant.discountType);
		values.put(MERCHANT_LIST_HAS_OFFERS, merchant.hasOffers);
		// replace() removes the row with the same unique id first, so any column not put would
		// come back NULL.
		db.replace(TABLE_MERCHANT_LIST, null, values);

		// One row per size key; sizes absent from this map keep whatever URL was stored for them
		// before.
		for (Map.Entry<String, String> entry : merchant.bannerList.entrySet()) {
			values = new ContentValues();
			values.put(MERCHANT_LOGO_MERCHANT_ID, merchant.id);
			values.put(MERCHANT_LOGO_URL, entry.getValue());
			values.put(MERCHANT_LOGO_SIZE, entry.getKey());
			db.replace(TABLE_MERCHANT_BANNER, null, values);
		}
	}
	
	/**
	 * Rows are added to the list table or replaced by id; the caller clears it where a list stands
	 * alone. Banner rows are not cleared and accumulate through their unique constraint.
	 */
	public void insertMerchantList(ArrayList<Merchant> merchantList) {
		// An empty list writes nothing and opens no transaction.
		if (merchantList.size() > 0) {
			SQLiteDatabase db = DmApplication.getDB();
			// All list and banner rows of the batch go in one transaction, so they are committed
			// together at endTransaction.
			db.beginTransaction();
			ContentValues values;
			for (Merchant merchant : merchantList) {
				values = new ContentValues();
				values.put(MERCHANT_LIST_ID, merchant.id);
				values.put(MERCHANT_LIST_NAME, merchant.name);
				values.put(MERCHANT_LIST_SHOPS_COUNT, merchant.shopsCount);
				values.put(MERCHANT_LIST_OFFER_COUNT, merchant.offersCount);
				values.put(MERCHANT_LIST_RECENT, merchant.recent);
				values.put(MERCHANT_LIST_DISCOUNT, merchant.discount);
				values.put(MERCHANT_LIST_BONUS, merchant.bonus);
				values.put(MERCHANT_LIST_DISCOUNT_VALUE, merchant.discountVal);
				values.put(MERCHANT_LIST_DISCOUNT_TYPE, merchant.discountType);
				values.put(MERCHANT_LIST_HAS_OFFERS, merchant.hasOffers);
				db.replace(TABLE_MERCHANT_LIST, null, values);

				for (Map.Entry<String, String> entry : merchant.bannerList
						.entrySet()) {
					values = new ContentValues();
					values.put(MERCHANT_LOGO_MERCHANT_ID, merchant.id);
					values.put(MERCHANT_LOGO_URL, entry.getValue());
					values.put(MERCHANT_LOGO_SIZE, entry.getKey());
					db.replace(TABLE_MERCHANT_BANNER, null, values);
				}
			}
			db.setTransactionSuccessful();
	        db.endTransaction();
		}
	}

	/**
	 * Returns null when the merchant has no list row, even if details rows exist. Otherwise it
	 * adds banners, details and the service flag.
	 */
	public Merchant getMerchantById(int id) {
		SQLiteDatabase db = DmApplication.getDB();
		String selection = MERCHANT_LIST_ID + "=?";
		String[] selectionArgs = { String.valueOf(id) };

		Merchant merchant = null;

		Cursor cursor = db.query(TABLE_MERCHANT_LIST, null, selection,
				selectionArgs, null, null, null, "1");

		if (cursor.moveToFirst()) {
			merchant = parseMerchantList(cursor);
			merchant.bannerList = getMerchantBanners(merchant.id, db);
			merchant = appendDetails(merchant, db);
		}
		cursor.close();

		return merchant;
	}

	/**
	 * Reads top-level rows (subcategory 0), then runs one subcategory query per parent. Example:
	 * rows (5,0,"Food"), (5,12,"Cafe") and (5,14,"Bar") give one Category 5 whose sublist holds
	 * ids 12 and 14. The method returns null, not an empty list, when there are no top-level rows.
	 */
	public ArrayList<Category> getMerchantCategories() {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Category> merchantCategories = null;
		
		String selection = MERCHANT_SUBCATEGORIES_ID + " = 0";

		Cursor cursor = db.query(TABLE_MERCHANT_CATEGORIES, null,
				selection, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			merchantCategories = new ArrayList<Category>();
			do {
				Category category = new Category();
				category.id = findInt(cursor, MERCHANT_CATEGORIES_ID);
				category.name = findString(cursor,
						MERCHANT_CATEGORIES_NAME);
				category.recent = findInt(cursor,
						MERCHANT_CATEGORIES_RECENT) > 0;
				category.imageUrl = findString(cursor,
						MERCHANT_CATEGORIES_IMAGE_URL);
				category.total = findInt(cursor,
						MERCHANT_CATEGORIES_TOTAL);
				
				// Parent rows are excluded by requiring subcategory_id above 0.
				selection = MERCHANT_CATEGORIES_ID + " =? AND " + MERCHANT_SUBCATEGORIES_ID + " > 0";
				String[] selectionArgs = { String.valueOf(category.id)};
				Cursor cursorSub = db.query(TABLE_MERCHANT_CATEGORIES, null,
						selection, selectionArgs, null, null, null);
				// With no subcategories, subCategoryList is left as the Category constructor set
				// it.
				if (cursorSub.moveToFirst()) {
					ArrayList<Category> sublist = new ArrayList<Category>();
					do {
						Category categorySub = new Category();
						// A subcategory's own id comes from subcategory_id; its "id" column is the
						// parent's id.
						categorySub.id = findInt(cursorSub, MERCHANT_SUBCATEGORIES_ID);
						categorySub.name = findString(cursorSub,
								MERCHANT_CATEGORIES_NAME);
						categorySub.recent = findInt(cursorSub,
								MERCHANT_CATEGORIES_RECENT) > 0;
						categorySub.total = findInt(cursorSub,
								MERCHANT_CATEGORIES_TOTAL);
						categorySub.imageUrl = findString(cursorSub,
								MERCHANT_CATEGORIES_IMAGE_URL);
						sublist.add(categorySub);
					} while (cursorSub.moveToNext());
					category.subCategoryList = sublist;
				}
				cursorSub.close();
				merchantCategories.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return merchantCategories;
	}

	/**
	 * Inner-joins the list table with the details rows of that subcategory, so a merchant needs
	 * both rows to be returned. The numeric id is put straight into the SQL text. Only list
	 * columns are parsed; details fields other than subCategoryId stay unset. Returns null when
	 * nothing matches.
	 */
	public ArrayList<Merchant> getMerchantsBySubCategoryId(long id) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> merchants = null;
		String SELECT_MERCHANTS_BY_SUBCAT_ID = "SELECT * FROM " + TABLE_MERCHANT_DETAILS + " WHERE " 
				+ MERCHANT_DETAILS_SUBCATEGORY_ID + "=" + id;
		String table = TABLE_MERCHANT_LIST + " as ML inner join (" + SELECT_MERCHANTS_BY_SUBCAT_ID + ") as S on ML.id=S.id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			merchants = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				// subCategoryId comes from the argument, since every joined row has that value.
				merchant.subCategoryId = id;
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				merchants.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return merchants;
	}

	/**
	 * Same join as the subcategory query, filtered on category_id, and it also returns null when
	 * nothing matches.
	 */
	public ArrayList<Merchant> getMerchantsByCategoryId(int id) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> merchants = null;
		String SELECT_MERCHANTS_BY_CAT_ID = "SELECT * FROM " + TABLE_MERCHANT_DETAILS + " WHERE " 
				+ MERCHANT_DETAILS_CATEGORY_ID + "=" + id;
		String table = TABLE_MERCHANT_LIST + " as ML inner join (" + SELECT_MERCHANTS_BY_CAT_ID + ") as S on ML.id=S.id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			merchants = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				merchants.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return merchants;
	}

	/**
	 * Returns the merchants whose details row has favorite above 0 and who also have a list row;
	 * null when there are none.
	 */
	public ArrayList<Merchant> getMerchantsFavorite() {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> catalog = null;
		String table = TABLE_MERCHANT_LIST + " as ML inner join (SELECT * FROM " + TABLE_MERCHANT_DETAILS + " WHERE " 
				+ MERCHANT_DETAILS_FAVORITE + ">0) as F on ML.id=F.id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				// Set directly, since the join's filter already guarantees it; no other details
				// field is loaded.
				merchant.favorite = true;
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return catalog;
	}

	/**
	 * Deletes only the list rows of favorite merchants. Their details rows keep the favorite flag,
	 * so inserting those merchants into the list again makes them show up in getMerchantsFavorite
	 * once more.
	 */
	public void deleteMerchantsFavorite() {
		SQLiteDatabase db = DmApplication.getDB();
		String table = TABLE_MERCHANT_LIST + " WHERE id IN " +
				" ( SELECT " + MERCHANT_DETAILS_ID + " FROM " + 
				TABLE_MERCHANT_DETAILS + " WHERE " 
				+ MERCHANT_DETAILS_FAVORITE + " > 0"  +" )";
		db.execSQL("DELETE FROM " + table);
	}

	/**
	 * Joins list rows to the offer links on merchant_id; returns null when no merchant is linked
	 * to the offer.
	 */
	public ArrayList<Merchant> getMerchantsByOfferId(int id) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> catalog = null;
		String SELECT_MERCHANTS_BY_OFFER_ID = "SELECT * FROM " + TABLE_MERCHANT_OFFER + " WHERE " 
				+ MERCHANT_OFFER_OFFER_ID + "=" + id;
		String table = TABLE_MERCHANT_LIST + " as M inner join (" + SELECT_MERCHANTS_BY_OFFER_ID + ") as O on M.id=O.merchant_id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return catalog;
	}

	/**
	 * Matches a merchant only when its stored search text equals the argument exactly, so "caf"
	 * does not find a merchant stored under "cafe". A null argument becomes the text "null"
	 * through String.valueOf.
	 */
	public ArrayList<Merchant> getMerchantsBySearch(String search) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> catalog = null;
		// the search text is user input, so it is quoted and escaped as an SQL literal
		String SELECT_MERCHANTS_BY_SEARCH = "SELECT * FROM " + TABLE_MERCHANT_SEARCH + " WHERE " 
				+ MERCHANT_SEARCH_TEXT + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(search));
		String table = TABLE_MERCHANT_LIST + " as ML inner join (" + SELECT_MERCHANTS_BY_SEARCH + ") as S on ML.id=S.id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return catalog;
	}

	/**
	 * Returns merchants with a service row whose flag is above 0; null when there are none.
	 */
	public ArrayList<Merchant> getMerchantsOnline() {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> catalog = null;
		String table = TABLE_MERCHANT_LIST + " as ML inner join (SELECT * FROM " + TABLE_MERCHANT_SERVICE + " WHERE " 
				+ MERCHANT_SERVICE + " > 0) as O on ML.id=O.id";
		
		Cursor cursor = db.query(table, null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return catalog;
	}
	
	/**
	 * Stores the parent with subcategory 0 and each subcategory under (parent id, sub id). A
	 * subcategory whose own id is 0 gets the parent's key and replaces the parent row.
	 * subCategoryList must not be null.
	 */
	public void insertMerchantCategory(Category category) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_CATEGORIES_ID, category.id);
		values.put(MERCHANT_SUBCATEGORIES_ID, 0);
		values.put(MERCHANT_CATEGORIES_NAME, category.name);
		values.put(MERCHANT_CATEGORIES_RECENT, category.recent);
		values.put(MERCHANT_CATEGORIES_TOTAL, category.total);
		values.put(MERCHANT_CATEGORIES_IMAGE_URL,
				category.imageUrl);
		// CONFLICT_REPLACE replaces the row holding the same (id, subcategory_id) pair, matching
		// the table's own ON CONFLICT REPLACE.
		db.insertWithOnConflict(TABLE_MERCHANT_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);

		// One ContentValues is reused for every subcategory; each pass puts all six keys again, so
		// nothing from the previous one carries over.
		values = new ContentValues();
		for (Category sub : category.subCategoryList) {
			values.put(MERCHANT_CATEGORIES_ID, category.id);
			values.put(MERCHANT_SUBCATEGORIES_ID, sub.id);
			values.put(MERCHANT_CATEGORIES_NAME, sub.name);
			values.put(MERCHANT_CATEGORIES_RECENT, sub.recent);
			values.put(MERCHANT_CATEGORIES_TOTAL, sub.total);
			values.put(MERCHANT_CATEGORIES_IMAGE_URL,
					sub.imageUrl);
			db.insertWithOnConflict(TABLE_MERCHANT_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	/**
	 * Only updates an existing details row; a merchant without one is left unchanged.
	 * MERCHANT_LIST_ID has the same text "id" as the details key, so the clause matches by
	 * merchant id.
	 */
	public void removeFavoriteMerchant(int merchantID) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_DETAILS_FAVORITE, false);
		db.update(TABLE_MERCHANT_DETAILS, values, MERCHANT_LIST_ID + "=?",
				new String[] { String.valueOf(merchantID) });
	}

	/**
	 * Writes the list row and banners first, then the details row, then brings the service table
	 * in line with merchant.service. category_id and subcategory_id are not among the details
	 * values, so this call does not set them. favorite is written from the object, so a false here
	 * clears a stored favorite flag.
	 */
	public void updateMerchant(Merchant merchant) {
		insertMerchant(merchant);

		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_DETAILS_EMAIL, merchant.email);
		values.put(MERCHANT_DETAILS_ID, merchant.id);
		values.put(MERCHANT_DETAILS_INFO, merchant.info);
		values.put(MERCHANT_DETAILS_WEB, merchant.web);
		values.put(MERCHANT_DETAILS_FAVORITE, merchant.favorite);
		values.put(MERCHANT_DETAILS_PHONE_ORDERS, merchant.phoneOrders);
		values.put(MERCHANT_DETAILS_PHONE, merchant.phone);
		values.put(MERCHANT_DETAILS_DISCOUNT_VALUE, merchant.discountVal);
		values.put(MERCHANT_DETAILS_DISCOUNT_TYPE, merchant.discountType);

		updateOrInsert(db, TABLE_MERCHANT_DETAILS, values, MERCHANT_LIST_ID
				+ "=?", new String[] { String.valueOf(merchant.id) });
		
		// A false flag deletes the service row, so getMerchantsOnline and appendDetails stop
		// treating the merchant as a service merchant.
		if (merchant.service) {
			markAsService(merchant.id);
		} else {
			unmarkAsService(merchant.id);
		}
	}

	/**
	 * Writes the shop list row and its banner rows by size; details and phones are left alone.
	 * bannerList must not be null.
	 */
	public void insertShop(Shop shop) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(SHOP_ID, shop.id);
		values.put(SHOP_LIST_MERCHANT_ID, shop.merchantId);
		values.put(SHOP_LIST_NAME, shop.name);
		values.put(SHOP_LIST_ADDRESS, shop.address);
		values.put(SHOP_LIST_LAT, shop.lat);
		values.put(SHOP_LIST_LON, shop.lon);
		values.put(SHOP_LIST_PLACE, shop.place);
		db.replace(TABLE_SHOP_LIST, null, values);

		for (Map.Entry<String, String> entry : shop.bannerList.entrySet()) {
			values = new ContentValues();
			values.put(SHOP_BANNER_ID, shop.id);
			values.put(SHOP_BANNER_URL, entry.getValue());
			values.put(SHOP_BANNER_SIZE, entry.getKey());
			db.replace(TABLE_SHOP_BANNER, null, values);
		}
	}

	/**
	 * Phones are only added: a number missing from shop.phoneList stays stored for the shop.
	 */
	public void updateShop(Shop shop) {
		insertShop(shop);
		
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(SHOP_ID, shop.id);
		values.put(SHOP_DETAILS_MERCHANT_PHONE, shop.merchantPhone);
		values.put(SHOP_DETAILS_INFO, shop.info);
		values.put(SHOP_DETAILS_SCHEDULE, shop.schedule);
		updateOrInsert(db, TABLE_SHOP_DETAILS, values, SHOP_ID + "=?",
				new String[] { String.valueOf(shop.id) });
		insertShopPhones(shop, db);
	}

	/**
	 * Nothing is written when Utils.isEmpty reports the list empty or db is null; each number is
	 * one row keyed by (shop id, number).
	 */
	private void insertShopPhones(Shop shop, SQLiteDatabase db) {
		if (!Utils.isEmpty(shop.phoneList) && db != null) {
			ContentValues values;
			for (String phone : shop.phoneList) {
				values = new ContentValues();
				values.put(SHOP_PHONE_ID, shop.id);
				values.put(SHOP_PHONE_NUMBER, phone);
				db.replace(TABLE_SHOP_PHONE, null, values);
			}	
		}
	}

	/**
	 * Returns an empty list, never null, when db is null or the shop has no numbers.
	 */
	private ArrayList<String> getShopPhones(int id, SQLiteDatabase db) {
		ArrayList<String> phoneList = new ArrayList<String>(); 
		if (db != null) {
			Cursor cursor = db.query(TABLE_SHOP_PHONE, null, SHOP_PHONE_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					phoneList.add(findString(cursor, SHOP_PHONE_NUMBER));
				} while (cursor.moveToNext());
			}
			cursor.close();	
		}
		return phoneList;
	}

	/**
	 * Records the link once; linking the same pair again replaces the identical row.
	 */
	public void linkShopOffer(Shop shop, int offer_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values = new ContentValues();
		values.put(SHOP_OFFER_SHOP_ID, shop.id);
		values.put(SHOP_OFFER_OFFER_ID, offer_id);
		db.replace(TABLE_SHOP_OFFER, null, values);
	}

	/**
	 * Returns the merchant's shops with banners but without details or phones; null when the
	 * merchant has no shop rows.
	 */
	public ArrayList<Shop> getShops(int merchantId) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Shop> shopList = null;

		Cursor cursor = db.query(TABLE_SHOP_LIST, null, SHOP_LIST_MERCHANT_ID + "=?",
				new String[] { String.valueOf(merchantId) }, null, null, null);
		if (cursor.moveToFirst()) {
			shopList = new ArrayList<Shop>();
			do {
				Shop shop = parseShop(cursor);
				shop.bannerList = getShopBanners(shop.id, db);
				shopList.add(shop);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return shopList;
	}

	/**
	 * Keys are sizes; the table holds one row per size.
	 */
	private HashMap<String, String> getShopBanners(int id, SQLiteDatabase db) {
		HashMap<String, String> bannerList = new HashMap<String, String>();

		Cursor cursor = db.query(TABLE_SHOP_BANNER, null, DbMerchantHelper.SHOP_BANNER_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				bannerList.put(findString(cursor, DbMerchantHelper.SHOP_BANNER_SIZE),
						findString(cursor, DbMerchantHelper.SHOP_BANNER_URL));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return bannerList;
	}

	/**
	 * Returns null when no shop list row exists. Otherwise it adds details, phones and banners.
	 */
	public Shop getShopById(int id) {
		SQLiteDatabase db = DmApplication.getDB();
		Shop shop = null;

		Cursor cursor = db.query(TABLE_SHOP_LIST, null, SHOP_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, "1");
		if (cursor.moveToFirst()) {
			shop = parseShop(cursor);
			shop = appendDetails(shop, db);
			shop.bannerList = getShopBanners(id, db);
		}
		cursor.close();

		return shop;
	}

	/**
	 * Inner-joins shop rows with the links for this offer; the offer id is put into the SQL as a
	 * number. Returns null when no shop is linked.
	 */
	public ArrayList<Shop> getShopsByOffer(int offer_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Shop> shops = null;
		String SELECT_SHOPS_BY_OFFER_ID = "SELECT * FROM " + TABLE_SHOP_OFFER + " WHERE " 
				+ SHOP_OFFER_OFFER_ID + "=" + offer_id;
		String table = TABLE_SHOP_LIST + " as S inner join (" + SELECT_SHOPS_BY_OFFER_ID + ") as SO on S.id=SO.shop_id";
		
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			shops = new ArrayList<Shop>();
			do {
				Shop shop = parseShop(cursor);
				shop.bannerList = getShopBanners(shop.id, db);
				shops.add(shop);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return shops;
	}

	/**
	 * Adds the link once; repeating it changes nothing.
	 */
	public void linkMerchantOffer(int merchant_id, int offer_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_OFFER_MERCHANT_ID, merchant_id);
		values.put(MERCHANT_OFFER_OFFER_ID, offer_id);
		db.replace(TABLE_MERCHANT_OFFER, null, values);
	}

	/**
	 * Only the id and subcategory are put, so a details row created here has its other columns
	 * NULL until updateMerchant fills them.
	 */
	public void linkMerchantSubcategory(int merchant_id, long subcategory_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		
		values.put(MERCHANT_DETAILS_ID, merchant_id);
		values.put(MERCHANT_DETAILS_SUBCATEGORY_ID, subcategory_id);
		updateOrInsert(db, TABLE_MERCHANT_DETAILS, values,
				MERCHANT_DETAILS_ID + "=?",
				new String[] { String.valueOf(merchant_id) });
	}

	/**
	 * Sets only the favorite flag, keeping the other details columns as stored.
	 */
	public void markAsFavorite(int merchant_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_DETAILS_ID, merchant_id);
		values.put(MERCHANT_DETAILS_FAVORITE, true);
		updateOrInsert(db, TABLE_MERCHANT_DETAILS, values, MERCHANT_DETAILS_ID
				+ "=?", new String[] { String.valueOf(merchant_id) });
	}
	
	/**
	 * Stores the flag as true so the merchant passes getMerchantsOnline's filter of service above
	 * 0.
	 */
	public void markAsService(int merchant_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_SERVICE_ID, merchant_id);
		values.put(MERCHANT_SERVICE, true);
		updateOrInsert(db, TABLE_MERCHANT_SERVICE, values, MERCHANT_SERVICE_ID
				+ "=?", new String[] { String.valueOf(merchant_id) });
	}
	
	/**
	 * Removing the row is enough: both appendDetails and getMerchantsOnline then treat the
	 * merchant as no service merchant.
	 */
	public void unmarkAsService(int merchant_id) {
		SQLiteDatabase db = DmApplication.getDB();
		db.delete(TABLE_MERCHANT_SERVICE, MERCHANT_SERVICE_ID
				+ "=?", new String[] { String.valueOf(merchant_id) });
	}

	/**
	 * Adds one (merchant, text) pair; the same text can point to many merchants.
	 */
	public void linkMerchantSearch(int merchant_id, String text) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_SEARCH_MERCHANT_ID, merchant_id);
		values.put(MERCHANT_SEARCH_TEXT, text);
		db.replace(TABLE_MERCHANT_SEARCH, null, values);
	}

	/**
	 * Returns every list row with banners but without details; null when the table is empty.
	 */
	public ArrayList<Merchant> getMerchantList() {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Merchant> catalog = null;

		Cursor cursor = db.query(TABLE_MERCHANT_LIST, null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return catalog;
	}

	/**
	 * Keys are sizes; the table holds one row per size.
	 */
	private HashMap<String, String> getMerchantBanners(int id, SQLiteDatabase db) {
		HashMap<String, String> logoList = new HashMap<String, String>();

		Cursor cursor = db.query(TABLE_MERCHANT_BANNER, null, DbMerchantHelper.MERCHANT_LOGO_MERCHANT_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				// Size is the key, and the (id, size) constraint leaves at most one URL per size
				// to put.
				logoList.put(findString(cursor, DbMerchantHelper.MERCHANT_LOGO_SIZE),
						findString(cursor, DbMerchantHelper.MERCHANT_LOGO_URL));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return logoList;
	}

	/**
	 * order.id is the merchant id, so a second order for the same merchant replaces the first.
	 */
	public void insertOrder(Order order) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_ORDER_ID, order.id);
		values.put(MERCHANT_ORDER_DETAILS, order.details);
		values.put(MERCHANT_ORDER_URL, order.url);
		db.replace(TABLE_MERCHANT_ORDER, null, values);
	}

	/**
	 * Returns null when there is no order row for the merchant; id comes from the argument, not
	 * the row.
	 */
	public Order getOrder(int merchantId) {
		SQLiteDatabase db = DmApplication.getDB();
		Order order = null;

		Cursor cursor = db.query(TABLE_MERCHANT_ORDER, null, MERCHANT_ORDER_ID + "=?",
				new String[] { String.valueOf(merchantId) }, null, null, null, "1");
		if (cursor.moveToFirst()) {
			order = new Order();
			order.id = merchantId;
			order.details = findString(cursor, MERCHANT_ORDER_DETAILS);
			order.url = findString(cursor, MERCHANT_ORDER_URL);
		}
		cursor.close();

		return order;
	}

	/**
	 * Filters on has_offers above 0, the boolean written by insertMerchant; null when no merchant
	 * qualifies.
	 */
	public ArrayList<Merchant> getMerchantListWithSale() {
		SQLiteDatabase db = DmApplication.getDB();
		String selection = MERCHANT_LIST_HAS_OFFERS + ">0";
		ArrayList<Merchant> catalog = null;

		Cursor cursor = db.query(TABLE_MERCHANT_LIST, null, selection, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			catalog = new ArrayList<Merchant>();
			do {
				Merchant merchant = parseMerchantList(cursor);
				merchant.bannerList = getMerchantBanners(merchant.id, db);
				catalog.add(merchant);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return catalog;
	}

	/**
	 * Only id and category are put, so a details row created here has its other columns NULL until
	 * updateMerchant fills them.
	 */
	public void linkMerchantCategory(int merchant_id, int category_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ContentValues values = new ContentValues();
		values.put(MERCHANT_DETAILS_ID, merchant_id);
		values.put(MERCHANT_DETAILS_CATEGORY_ID, category_id);
		updateOrInsert(db, TABLE_MERCHANT_DETAILS, values,
				MERCHANT_DETAILS_ID + "=?",
				new String[] { String.valueOf(merchant_id) });
	}

	/**
	 * The offer filter runs in SQL and the merchant filter in Java. Example: shops 3 (merchant 7)
	 * and 4 (merchant 9) linked to the offer with merchant_id 7 give [3]. With no linked shops the
	 * result is null. With linked shops that all belong to other merchants it is an empty list.
	 */
	public ArrayList<Shop> getShopsByOfferAndMerchantId(int offer_id, int merchant_id) {
		SQLiteDatabase db = DmApplication.getDB();
		ArrayList<Shop> shops = null;
		String SELECT_SHOPS_BY_OFFER_ID = "SELECT * FROM " + TABLE_SHOP_OFFER + " WHERE " 
				+ SHOP_OFFER_OFFER_ID + "=" + offer_id;
		String table = TABLE_SHOP_LIST + " as S inner join (" + SELECT_SHOPS_BY_OFFER_ID + ") as SO on S.id=SO.shop_id";
		
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			shops = new ArrayList<Shop>();
			do {
				Shop shop = parseShop(cursor);
				if (shop.merchantId == merchant_id) {
					shop.bannerList = getShopBanners(shop.id, db);
					shops.add(shop);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return shops;
	}

	/**
	 * Clears only the list table. Details, banners, links and search rows remain, and join readers
	 * can return those merchants again once their list rows are written again.
	 */
	public void clearMerchantList() {
		SQLiteDatabase db = DmApplication.getDB();
		db.delete(TABLE_MERCHANT_LIST, null, null);
	}
	
	/**
	 * Deletes both parent and subcategory rows, since they share this table.
	 */
	public void clearMerchantCategories() {
		SQLiteDatabase db = DmApplication.getDB();
		db.delete(TABLE_MERCHANT_CATEGORIES, null, null);
	}
}
