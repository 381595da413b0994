/*
 * Serializable captcha data (id, URL, response) with key constants; the id and response also have
 * separate captcha_id and captcha_response keys.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

public class Captcha implements Serializable {

    public String id;
    public String url;
    public String response;

    public static final String ROOT_FIELD  = "captcha";
    public static final String FIELD_URL = "url";
    public static final String FIELD_ID = "id";

    public static final String FIELD_ID_REQUEST = "captcha_id";
    public static final String FIELD_RESPONSE = "captcha_response";

}
