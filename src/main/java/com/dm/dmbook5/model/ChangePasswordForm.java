/*
 * Password-change form fields, turned into POST name-value pairs.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents change password form
 */
public class ChangePasswordForm implements Serializable {
	
	public String oldPassword;
	
	public String newPassword;

	public String confirmPassword;
	
	public static final String FIELD_OLD = "old_password";
	
	public static final String FIELD_NEW = "new_password_1";
	
	public static final String FIELD_CONFIRM = "new_password_2";
	
	/**
	 * Returns exactly three pairs in the order old, new, confirm, copying the fields as they are;
	 * nothing here checks that they are non-null or that new and confirm match.
	 */
	public List<NameValuePair> constructPostParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FIELD_OLD, oldPassword));
		params.add(new BasicNameValuePair(FIELD_NEW, newPassword));
		params.add(new BasicNameValuePair(FIELD_CONFIRM, confirmPassword));
		return params;
	}
}
