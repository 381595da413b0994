/*
 * A serializable city with id, name, distance string and float coordinates, plus a helper that
 * extracts names.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class City implements Serializable {

    public int id;
    public String name;
    public String distance;
    public float lat;
    public float lon;
    public String locale;

    public static final String FIELD_ROOT = "city";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DISTANCE = "distance";
    public static final String FIELD_LAT = "lat";
    public static final String FIELD_LON = "lon";

    public City() {}

    /**
     * Also sets locale to the default locale's country code, such as "FR", which may be empty; the
     * no-argument constructor leaves it null.
     */
    public City(int id, String name) {
        this.id = id;
        this.name = name;
        this.locale = Locale.getDefault().getCountry();
    }

    @Override
    public String toString() {
        // Example: id 3 with name Paris gives "Paris, id = 3".
        return name + ", id = " + String.valueOf(id);
    }

    /**
     * Names come back in list order, and an empty list gives an empty array. A null list throws
     * NullPointerException, unlike Country.getNames.
     */
    public static String[] getNames(ArrayList<City> cityList) {
        int len = cityList.size();
        String[] names = new String[len];
        for (int i = 0; i < len; i++) {
            names[i] = cityList.get(i).name;
        }
        return names;
    }

}
