/*
 * Certificate data: its own id, number, code, dates, counts, status flags, merchant and offer
 * links, descriptions, banners and legal text. Discount type, value and currency come from
 * Discount, whose getters turn those strings into codes, numbers and drawables. The FIELD_*
 * constants only name keys; this class never reads them.
 */
package com.dm.dmbook5.model;

import java.util.HashMap;

/**
 * Represents certificate. Has offer, merchant and shop info,
 * assigned to him
 */
public class Certificate extends Discount {

	public static final String FIELD_ROOT = "results";
	public static final String FIELD_BANNERS_ROOT = "offer_banner_urls";

	public int id;
	public String number;
	public String code;
	/**
	 * This is separate from the inherited discountVal; Discount's getters never read this field.
	 */
	public String discount;
    public String dateStart;
	public String dateStop;
	public int merchantCount;
	public int shopCount;
	/**
	 * expired, current and used are independent booleans; nothing here keeps them consistent with
	 * each other or with the dates.
	 */
	public boolean expired;
	public boolean current;
    public boolean used;
	public int merchantId;
	public String merchantName;
	public int offerId;
	public String shortDescription;
	public String longDescription;
	public HashMap<String, String> bannerList;
	public String legals;

    public static final String SIZE_LQ = "100x50";
    public static final String SIZE_MQ = "350x175";
    public static final String SIZE_HQ = "540x270";

	public static final String FIELD_START_DATE = "start_date";
	public static final String FIELD_STOP_DATE = "stop_date";
	public static final String FIELD_DISCOUNT = "discount";
    public static final String FIELD_DISCOUNT_VALUE = "discount_value";
    public static final String FIELD_DISCOUNT_TYPE = "discount_value_type";
    public static final String FIELD_DISCOUNT_CUR = "discount_currency";
	public static final String FIELD_MERCHANT_COUNT = "awarder_merchants_count";
	public static final String FIELD_SHOP_COUNT = "awarder_shops_count";
	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_CODE = "code";
	public static final String FIELD_MERCHANT_NAME = "merchant_name";
	public static final String FIELD_MERCHANT_URL = "merchant_url";
	public static final String FIELD_ID = "id";
	public static final String FIELD_OFFER_URL = "offer_url";
	public static final String FIELD_SHORT_DESCRIPTION = "short_description";
	public static final String FIELD_LONG_DESCRIPTION = "long_description";
	public static final String FIELD_LEGAL = "legal_statement";

}
