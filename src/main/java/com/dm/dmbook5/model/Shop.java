/*
 * Holds one shop's details, coordinates and logo sizes, and restores a shop list from a
 * Serializable value. deserialize casts the value back to an ArrayList. If the cast fails, it logs
 * the failure and returns an empty list so callers still have something to iterate.
 */
package com.dm.dmbook5.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Shop extends BaseModel implements Serializable {

    /**
     * Class.toString gives "class " followed by the full class name, and that whole string becomes
     * the log tag.
     */
    private final static String TAG = Shop.class.toString();
	
	public static final String FIELD_NAME = "name";
	public static final String FIELD_INFO = "info";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_COORDINATES = "coordinates";
	public static final String FIELD_PHONE_LIST = "phones";
	public static final String FIELD_BANNER_URLS = "logo_urls";
	public static final String FIELD_ID = "id";
	public static final String FIELD_MERCHANT_PHONE = "merchant_phone";
	public static final String FIELD_SCHEDULE = "schedule";
	public static final String FIELD_PLACE = "place";
	
	public static final String SIZE_LQ = "128x37";
	public static final String SIZE_HQ = "480x140";
	
	public HashMap<String, String> bannerList;
	public ArrayList<String> phoneList;
	public int id;
	public String address;
	public String info;
	public String name;
	/**
	 * Latitude and Longitude
	 */
	public double lon;
	public double lat;
    public int merchantId;
    public String merchantPhone;
	public String schedule;
	public String place;

    public static ArrayList<Shop> deserialize(Serializable shopList) {
        ArrayList<Shop> list;
        try {
            // Because of type erasure, this cast checks only for ArrayList and not the element
            // types. A null input passes through as null.
            list = (ArrayList<Shop>) shopList;
        } catch (ClassCastException e) {
            list = new ArrayList<Shop>();
            Log.e(TAG, "Can not deserialize the shop list");
        }
        return list;
    }
}
