/*
 * Holds session data as public fields, most with a matching key-name constant. captcha has no key
 * constant here.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

public class Session extends BaseModel implements Serializable {

    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_LOGIN = "login";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_MESSAGE = "message";
    /**
     * The only key constant with no field of the same name in this class.
     */
    public static final String FIELD_DIN = "din";
    public static final String FIELD_LOCATION   = "location";

    /**
     * Token for the user
     */
    public String token;
    
    /**
     * Phone number of the user 
     */
    public String phone;
    
    public String login;
    
    public String password;
    
    public String message;

    /**
     * Captcha object.
     */
    public Captcha captcha;

    public String location;
}
