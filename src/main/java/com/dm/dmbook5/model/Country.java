/*
 * Country settings: id, name, phone prefix, several URLs, locale and message texts, with key-name
 * constants and a helper that extracts names.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Country implements Serializable {

	public int id;
	public String name;
	public String phonePrefix;
    public String faqUrl;
    public String legalUrl;
    public String locale;
    public String videoUrl;
    public String inviteMessage;
    public String zipUrl;
    public String pointsMessage;

    /**
     * These three fields have no key constant of their own in this class.
     */
    public String pointsMessageText;
    public String howtoMessageText;
    public String howtoMessageTitle;

	public static final String FIELD_ROOT = "country";
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
    public static final String FIELD_FAQ_URL = "faq_url";
    public static final String FIELD_LEGAL_URL = "legal_url";
    public static final String FIELD_LOCALE = "locale";
    public static final String FIELD_VIDEO_URL = "video_url";
    public static final String FIELD_INVITE_MESSAGE = "invite_message";
    public static final String FIELD_ZIP_URL = "zipcode_url";
    public static final String FIELD_POINTS_MESSAGE = "points_message";
    public static final String FIELD_HOWTO_MESSAGE = "howto_message";

    /**
     * Returns null for a null list and an empty array for an empty one; otherwise it returns names
     * in list order, null names included.
     */
    public static String[] getNames(ArrayList<Country> countryList) {
        if (countryList == null) {
            return null;
        }

        int len = countryList.size();
        String[] names = new String[len];
        for (int i = 0; i < len; i++) {
            names[i] = countryList.get(i).name;
        }
        return names;
    }

}
