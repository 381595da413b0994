/*
 * A user-defined card that is either tied to a catalog brand through customBrand or names its own
 * brand in brandOther, with a format, value, description and integer discount. It builds a page
 * title and two parameter lists, one for POST and one for PUT, which choose between brand and
 * brand_other in different ways.
 */
package com.dm.dmbook5.model;

import com.dm.dmbook5.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a custom card with its brand, format, value and discount.
 */
public class CustomCard implements Serializable {
	
	public static final String FIELD_ROOT = "results";
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_BRAND = "brand";
	public static final String FIELD_BRAND_OTHER = "brand_other";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_FORMAT = "format";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_DISCOUNT = "discount";

	public int id;
	/**
	 * Set at construction so getDetailsPageTitle can read customBrand.name without a null check.
	 * If it is later set to null, that method throws while the parameter builders skip the brand.
	 */
	public CustomBrand customBrand = new CustomBrand();
	public String brandOther;
	public String description;
	public String format;
	public String value;
	public int discount;
	
	/**
	 * Prefers the brand name, falls back to brandOther, and returns "" rather than null when both
	 * are missing.
	 */
	public String getDetailsPageTitle() {
		String title;
		if (customBrand.name != null) {
			title = customBrand.name;
		} else {
			title = brandOther;
		}
		if (title == null) {
			title = "";
		}
		return title;
	}

    /**
     * Это когда сохраняется новая (несохраненная ещё!) карта.
     */
	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
		// A non-empty brandOther wins, and only then is description sent; otherwise the brand id
		// is sent. Example: brandOther "" and brand id 7 gives brand=7, then format, value and
		// discount.
		if (customBrand != null) {
			if (!Utils.isEmpty(brandOther)) {
				postParams.add(new BasicNameValuePair(FIELD_BRAND_OTHER, brandOther));
				postParams.add(new BasicNameValuePair(FIELD_DESCRIPTION, description));
			} else {
				postParams.add(new BasicNameValuePair(FIELD_BRAND, String.valueOf(customBrand.id)));
			}
		}
		
		postParams.add(new BasicNameValuePair(FIELD_FORMAT, format));
        postParams.add(new BasicNameValuePair(FIELD_VALUE, value));

        postParams.add(new BasicNameValuePair(FIELD_DISCOUNT, String.valueOf(discount)));

        // An id of 0 or below marks a card with no server id, so no id pair is added.
        if (id > 0) {
            postParams.add(new BasicNameValuePair(CustomCard.FIELD_ID, String.valueOf(id)));
        }
		
		return postParams;
	}


    /**
     * Заполняемые поля, когда мы имеем дело с существующей картой (сохраненной ранее!).
     */
    public List<NameValuePair> constructPutParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Here brand is added only when brandOther is null or zero-length. brand_other and
        // description are sent every time, null values included, and id is never sent.
        if (customBrand != null) {
            if (brandOther == null || brandOther.length() == 0) {
                params.add(new BasicNameValuePair(FIELD_BRAND, String.valueOf(customBrand.id)));
            }
        }

        params.add(new BasicNameValuePair(FIELD_DESCRIPTION, description));

        params.add(new BasicNameValuePair(FIELD_FORMAT, format));
        params.add(new BasicNameValuePair(FIELD_BRAND_OTHER, brandOther));
        params.add(new BasicNameValuePair(FIELD_VALUE, value));
        params.add(new BasicNameValuePair(FIELD_DISCOUNT, String.valueOf(discount)));

        return params;
    }

}
