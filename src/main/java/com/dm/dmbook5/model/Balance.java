package com.dm.dmbook5.model;

/**
 * Represents my balance (bound to current account)
 */
public class Balance {
	
	public static final String FIELD_BALANCE = "balance";
	
	/**
	 * Kept as a string, not parsed to a number.
	 */
	public String balance;
	
}
