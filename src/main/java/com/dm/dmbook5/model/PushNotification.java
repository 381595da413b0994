/*
 * Holds a push message's text, title, type and URL and helps route it. The type's hash serves as a
 * notification id. A URL maps to an offer, offer-list or brand type by substring.
 * getFromSerializable recovers an instance from a Serializable value.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

public class PushNotification implements Serializable {

	public static final String FIELD_TEXT = "text";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "pageURL";
	
	public static final String TYPE_INFO = "message";
	public static final String TYPE_URL = "url";
	public static final String TYPE_OFFER = "action";
	public static final String TYPE_OFFER_LIST = "actionList";
	public static final String TYPE_CERTIFICATE = "coupon";
	public static final String TYPE_BRAND = "brand";
	public static final String TYPE_SHOP = "shop";
	
	public static final String EXTRA = "push_notification";
	
	public String text;
	public String title;
	public String type;
	public String url;
	
	public int getId() {
		// Equal types give equal ids, so notifications of the same type share one id. type must
		// not be null.
		return type.hashCode();
	}
	
	public String getTypeFromLocation() {
		// The list path is tested first because every such URL also contains "/offers/". For
		// example, a URL with "/offers/list/5" gives TYPE_OFFER_LIST, not TYPE_OFFER. url must not
		// be null.
		if (url.contains("/offers/list/")) {
			return TYPE_OFFER_LIST;
		} else if (url.contains("/offers/")) {
			return TYPE_OFFER;
		} else if (url.contains("/merchants/")) {
			return TYPE_BRAND;
		}
		// When nothing matches, this returns the four-letter string "null", not a null reference.
		return "null";
	}
	
	public static PushNotification getFromSerializable(Serializable serializable) {
		PushNotification notification;
		try {
			// A null argument casts without error and returns null. A value of any other type is
			// caught and also yields null.
			notification = (PushNotification) serializable;
		} catch (ClassCastException e) {
			notification = null;
		}
		
		return notification;
	}
	
	@Override
	public String toString() {
		return type + " " + title + " " + text + " " + url;
	}
}
