package com.dm.dmbook5.model;

/**
 * Wrapper class for HTTP-response, retrieved from server
 */
public class ApiResponse {
	
	public String location;
	
	public int httpStatus;
	
	/**
	 * Defaults to empty so body can be read before it is set without a null check.
	 */
	public String body = "";
	
}
