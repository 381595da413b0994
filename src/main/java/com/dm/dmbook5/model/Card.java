package com.dm.dmbook5.model;

/**
 * Represents card bound to account
 */
public class Card {
	
	public static final String FIELD_VALUE = "card";
	public static final String FIELD_BRAND = "referrer_brand";
	public static final String FIELD_DETAIL = "detail";
	public static final String FIELD_DIN = "din";

	public String value;
	public String brand;
	public String detail;
	public int din;

    /**
     * No FIELD_ constant exists for it, so it is not read from a server key.
     */
    public boolean onLocked; // Локальсное значение - блокировка карты по ПИНу
	
}
