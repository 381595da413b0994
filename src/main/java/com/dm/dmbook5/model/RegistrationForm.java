/*
 * Gathers registration input (phone, prefix, city, legal consent and an optional captcha), checks
 * the minimum needed to submit, and builds the post parameters. getFieldNameResource maps a field
 * key back to a string resource that labels it.
 */
package com.dm.dmbook5.model;

import com.dm.dmbook5.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationForm implements Serializable {

	/** Fields for the registration form **/
	public static final String FIELD_PHONE_PREFIX = "phone_prefix";
	public static final String FIELD_PHONE = "phone";
	public static final String FIELD_CITY = "city";
	public static final String FIELD_LEGAL = "legal";
    public static final String FIELD_CODE = "code";

	public String phonePrefix;
	public String phone;
	public int cityId;
	public boolean legal;
    public Captcha captcha;
    public String code;

	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		// These four pairs are always sent. cityId and legal become text, e.g. 0 and false give
		// "0" and "false".
		parameters.add(new BasicNameValuePair(FIELD_CITY, Integer.toString(cityId)));
		parameters.add(new BasicNameValuePair(FIELD_PHONE, phone));
		parameters.add(new BasicNameValuePair(FIELD_PHONE_PREFIX, phonePrefix));
		parameters.add(new BasicNameValuePair(FIELD_LEGAL, Boolean.toString(legal)));
		
		// The captcha id and response are added only when a captcha is attached, giving six pairs
		// instead of four.
		if (captcha != null) {
            parameters.add(new BasicNameValuePair(Captcha.FIELD_ID_REQUEST, captcha.id));
            parameters.add(new BasicNameValuePair(Captcha.FIELD_RESPONSE, captcha.response));
        }
		
		return parameters;
	}
	
	public boolean isReadyToRegister() {
		// Checks neither legal nor captcha. Empty phone or prefix strings pass, since only null is
		// tested.
		return cityId > 0 && phone != null && phonePrefix != null;
	}
	
	/**
	 * Keys with no mapping, including FIELD_CODE and null, return 0, which is never a valid
	 * Android resource id.
	 */
	public static int getFieldNameResource(String field) {
		if (FIELD_LEGAL.equals(field)) {
			return R.string.legals_accept;
		} else if (FIELD_PHONE.equals(field)) {
			return R.string.phone_field_name;
		} else if (FIELD_PHONE_PREFIX.equals(field)) {
			return R.string.prefix;
		} else if (FIELD_CITY.equals(field)) {
			return R.string.city;
		} else {
			return 0;
		}
	}
	
}
