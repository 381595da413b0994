/*
 * Wraps the single confirmation code the user types and turns it into the one form parameter that
 * the verify request posts.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The SMS confirmation code that validates a new phone number.
 */
public class VerifyForm implements Serializable {

	/**
	 * Processor uses the same key to look up this field's messages in the parsed per-field errors.
	 */
	public static final String FIELD_CODE = "code";

	public String code;

	public VerifyForm(String code) {
		this.code = code;
	}

	/**
	 * Posts only the code, as is, even when it is null.
	 */
	public List<NameValuePair> constructPostParams() {
		// A new mutable list is built on each call, so a caller can append to it without affecting
		// later calls.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair(FIELD_CODE, code));
		return parameters;
	}

}
