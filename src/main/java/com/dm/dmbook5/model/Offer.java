/*
 * Holds one offer as public fields with no behavior, next to key-name constants, banner size
 * labels and an aspect ratio. All dates are kept as raw strings, so any parsing or comparison
 * happens outside this class. Numeric and boolean fields keep the Java defaults of 0 and false
 * until they are set.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.HashMap;

public class Offer extends Discount implements Serializable {

	/**
	 * Key names for the offer's values. FIELD_DISCOUNT, FIELD_DISCOUNT_VALUE and
	 * FIELD_DISCOUNT_VALUE_TYPE hold the same strings as Merchant's discount constants.
	 */
	public static final String FIELD_BUTTON_TEXT = "button_text";
	public static final String FIELD_SALE_START_DATE = "sale_start_date";
	public static final String FIELD_SALE_STOP_DATE = "sale_stop_date";
	public static final String FIELD_START_DATE = "start_date";
	public static final String FIELD_STOP_DATE = "stop_date";
	public static final String FIELD_DISCOUNT = "discount";
	public static final String FIELD_SHORT_DESCRIPTION = "short_description";
	public static final String FIELD_BANNER_URLS = "banner_urls";
	public static final String FIELD_OLD_PRICE = "old_price";
	public static final String FIELD_COUPON_ZERO_COST = "coupon_zero_cost";
	public static final String FIELD_LONG_DESCRIPTION = "long_description";
	public static final String FIELD_LEGAL = "legal_statement";
	public static final String FIELD_HAVE_COUPONS = "have_coupons";
	public static final String FIELD_CREATOR_BRAND_NAME = "creator_brand_name";
	public static final String FIELD_MAY_TO_BUY = "may_to_buy";
	public static final String FIELD_CREATOR_MERCHANT_URL = "creator_merchant_url";
	public static final String FIELD_MERCHANT_URL = "merchant_url";
	public static final String FIELD_CERTIFICATE_URL = "certificates_url";
	public static final String FIELD_SHARE_URL = "share_url";
	public static final String FIELD_ID = "id";
	public static final String FIELD_DISCOUNT_VALUE_TYPE = "discount_value_type";
	public static final String FIELD_DISCOUNT_VALUE = "discount_value";
	public static final String FIELD_MERCHANT_LOGO_ROOT = "creator_merchant_logo_urls";
	public static final String FIELD_SHOP_COUNT = "awarder_shops_count";
	public static final String FIELD_MERCHANT_COUNT = "awarder_merchants_count";
	public static final String FIELD_DISCOUNT_CUR = "discount_currency";
    public static final String FIELD_RECENT = "recent";
	
	/**
	 * Banner sizes in width-by-height form. Each one has a width twice its height: 100/50 =
	 * 350/175 = 540/270 = 2, which is the value RATIO records.
	 */
	public static final String SIZE_LQ = "100x50";
	public static final String SIZE_MQ = "350x175";
    public static final String SIZE_HQ = "540x270";
    /**
     * Same label as Merchant.SIZE_LQ and Shop.SIZE_LQ. It does not follow the 2:1 banner ratio,
     * since 128/37 is about 3.46.
     */
    public static final String SIZE_MERCHANT_LQ = "128x37";
    /**
     * Width divided by height is 2.0.
     */
    public static final float RATIO = (float) 2.0;
	
	public HashMap<String, String> bannerList;
	public String certificateUrl;
	public String merchantUrl;
	public String legal;
	public boolean couponZeroCost;
	/**
	 * Defaults to 0.0, so a zero here cannot tell an unset price apart from a price of zero.
	 */
	public double oldPrice;
	public String discount;
	/**
	 * These four dates stay as unparsed strings. Unlike Profile, this class applies no date
	 * format, so callers must parse them before comparing.
	 */
	public String saleStartDate;
	public String saleStopDate;
	public String startDate;
	public String stopDate;
	public String shortDescription;
	public String longDescription;
	public boolean haveCoupons;
	public String creatorBrandName;
	public boolean mayToBuy;
	public String creatorMerchantUrl;
	public String shareUrl;
	public int id;
	public String buttonText;
    public long subCategoryId;
	public String merchantLogoUrlSmall;
	public int creatorMerchantid;
	public int shopCount;
	public int merchantCount;
    public boolean recent;
    
}
