/*
 * Holds an order's id, detail text and URL, plus the key names for those values.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

public class Order extends BaseModel implements Serializable {
    
    public static final String FIELD_ORDER = "order";
    public static final String FIELD_DETAILS = "detail";
    public static final String FIELD_URL = "external_order_url";
    
    public int id;
    public String details;
    public String url;
}
