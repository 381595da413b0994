/*
 * Holds one merchant record as public fields, next to string constants that give the key name for
 * each field and two logo size labels. The class has no behavior of its own. Callers fill and read
 * the fields directly. It implements Serializable, so instances can be passed through Java
 * serialization.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.HashMap;

public class Merchant extends Discount implements Serializable {

	/**
	 * Key names for the merchant's values. FIELD_DISCOUNT, FIELD_DISCOUNT_VALUE and
	 * FIELD_DISCOUNT_TYPE hold the same strings as Offer's matching discount constants.
	 */
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DISCOUNT_TYPE = "discount_value_type";
	public static final String FIELD_DISCOUNT_VALUE = "discount_value";
	public static final String FIELD_DISCOUNT = "discount";
	public static final String FIELD_INFO = "info";
	public static final String FIELD_WEB = "web";
	public static final String FIELD_ID = "id";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PHONE = "phone";
	public static final String FIELD_OFFERS_COUNT = "offers_count";
	public static final String FIELD_SHOPS_COUNT = "shops_count";
	public static final String FIELD_OFFERS_URL = "offers_url";
	public static final String FIELD_LOGO_ROOT = "logo_urls";
	public static final String FIELD_ORDERS_PHONE = "phone_orders";
	public static final String FIELD_SERVICE = "service";
    public static final String FIELD_FAVORITE = "favorite";
    public static final String FIELD_RECENT = "recent";
    public static final String FIELD_GREETING = "greeting";
    public static final String FIELD_BONUS = "bonus";

    /**
     * Size labels in width-by-height form. They are identical to Shop.SIZE_HQ and Shop.SIZE_LQ,
     * and SIZE_LQ also matches Offer.SIZE_MERCHANT_LQ.
     */
    public static final String SIZE_HQ = "480x140";
    public static final String SIZE_LQ = "128x37";
	
	public HashMap<String, String> bannerList;
    public int id;
    public long subCategoryId;
	public String name;
	public String web;
	public String discount;
	public String info;
	public int shopsCount;
	public int offersCount;
    public String email;
	public String phoneOrders;
	
	/**
	 * Specifies whether merchant has service. 
	 */
	public boolean service;

    public boolean favorite;
    public boolean recent;
    public String phone;
    /**
     * Kept separately from offersCount. Nothing in this class keeps the two in step, so a zero
     * count and a true flag can exist together.
     */
    public boolean hasOffers;
    public String greeting;
    public String bonus;
}
