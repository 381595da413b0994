/*
 * Holds a response body, which starts as an empty string, and an integer status.
 */
package com.dm.dmbook5.service;

public class ApiResponse {
	public String 	body = new String();
	public int 		httpStatus;
	
	public ApiResponse() {
		body = "";
	}
}
