/*
 * Collects a phone number and a prefix id and turns them into post parameters.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PhoneForm implements Serializable{

	public static final String FIELD_PHONE = "phone";
	public static final String FIELD_PREFIX = "phone_prefix";
    public static final String FIELD_DETAIL = "detail";
	
	public String phone;
	public int prefixId;
	
	/**
	 * Returns a new list on each call, with phone first and the prefix second. prefixId is sent as
	 * decimal text, e.g. 12 becomes "12", and an unset prefix sends "0".
	 */
	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair(FIELD_PHONE, phone));
		parameters.add(new BasicNameValuePair(FIELD_PREFIX, String.valueOf(prefixId)));
		
		return parameters;
	}
	
}
