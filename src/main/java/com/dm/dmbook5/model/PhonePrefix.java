/*
 * Holds a dialing prefix number and the countries that share it, and turns prefix lists into
 * display strings. Both static helpers walk the list in order and return an array of the same
 * length, with one entry per prefix. One helper gives the bare number, the other adds a leading
 * plus sign.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PhonePrefix implements Serializable {
    public final static String FIELD_COUNTRIES_ROOT = "countries";
    public final static String FIELD_ID = "code";
    public final static String FIELD_COUNRY_ID = "id";
    public final static String FIELD_NAME = "name";
    public final static String FIELD_LOCALE = "locale";
    public final static String FIELD_ISO = "iso_code";

   public ArrayList<PrefixCountry> countryList;
    public int id;

    public static class PrefixCountry implements Serializable {
        public int countryId;
        public String name;
        public String locale;
        public String iso;
    }
    
    /**
     * Returns null for a null list and an empty array for an empty one. Each entry is the id as
     * text, e.g. 12 gives "12".
     */
    public static String[] getNames(ArrayList<PhonePrefix> list) {
        String[] prefixNames = null;
        
        if (list != null) {
            int length = list.size();
            prefixNames = new String[length];
            for (int i = 0; i < length; ++i) {
                prefixNames[i] = String.valueOf(list.get(i).id);
            }
        }
        
        return prefixNames;
    }
    
    /**
     * Same walk as getNames, but each entry gets a leading plus, so id 12 gives "+12". A null list
     * still yields null rather than an empty array.
     */
    public static String[] getNamesAppend(ArrayList<PhonePrefix> list) {
        String[] prefixNames = null;
        
        if (list != null) {
            int length = list.size();
            prefixNames = new String[length];
            for (int i = 0; i < length; ++i) {
                prefixNames[i] = "+" + String.valueOf(list.get(i).id);
            }
        }
        
        return prefixNames;
    }
}
