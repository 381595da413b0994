/*
 * An email form: the email that is posted, plus detail, error and ApiError fields that are never
 * sent.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents email form
 */
public class EmailForm implements Serializable {
	
	public static final String FIELD_DETAIL = "detail";
	
	public static final String FIELD_ERROR = "field_errors";
	
	public static final String FIELD_EMAIL = "email";
	
	public String detail;
	
	/**
	 * If there is field errors
	 */
	public String error;
	
	/**
	 * Mapped field error
	 */
	public ApiError apiError;
	
	public String email;
	
	/**
	 * Sends only one pair, email; detail, error and apiError are left out.
	 */
	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FIELD_EMAIL, email));
		return params;
	}

}
