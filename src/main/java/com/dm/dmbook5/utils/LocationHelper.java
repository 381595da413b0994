/*
 * Gathers location utilities: unit conversion, the distance from a given location to a merchant's
 * nearest shop, the device's last known position, distance text for display, and stored location
 * preferences. The nearest-shop search reads shops from DbMerchantHelper on an AsyncTask and hands
 * the minimum to a callback on the main thread. Preferences go through
 * DmApplication.getPreferences. They hold a geo switch that gates getCurrentLocation and a
 * temporary city id. They also hold a filter city, stored as an id plus Gson JSON under two keys
 * that are written and removed together.
 */
package com.dm.dmbook5.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Shop;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

public class LocationHelper {
    public static final int FEET_IN_MILE = 5280;
    public static final int METERS_IN_KILOMETER = 1000;
    private static final String TAG = "LocationHelper";
    private static final String GEO_ENABLE_PREFS_KEY = "GEO_ENABLE_PREFS_KEY";
    private static final String FILTER_CITY_ID_KEY = "FILTER_CITY_ID_KEY";
    private static final String FILTER_CITY_NAME_KEY = "FILTER_CITY_NAME_KEY";
    private static final String FILTER_TEMP_CITY_ID_KEY = "FILTER_TEMP_CITY_ID_KEY";
    
    public interface DistanceCallback {
        public void onReceive(Float distance);
    }

    /**
     * One meter is 3.2808399 feet, so 100 m gives about 328.08 ft.
     */
    public static float metersToFoot(float m) {
        return (float) (m * 3.2808399);
    }

    /**
     * One kilometer is 0.62137 miles, so 10 km gives about 6.21 mi.
     */
    public static float kmToMi(float km) {
        return (float) (km * 0.62137);
    }

    public static void getDistanceToNearestShopAsync(final int merchantId,
            final Location current,
            final DistanceCallback callback) {
        // Passing -1 as offerId makes the lookup use all shops of the merchant, since only a
        // positive offer id narrows it.
        getDistanceToNearestShopAsync(merchantId, -1, current, callback);
    }

    public static void getDistanceToNearestShopAsync(final int merchantId,
            final int offerId, final Location current,
            final DistanceCallback callback) {

        final AsyncTask<Void, Void, Float> asyncTask = new AsyncTask<Void, Void, Float>() {
            @Override
            protected Float doInBackground(Void... params) {
                return getDistanceToNearestShop(merchantId, offerId, current);
            }

            @Override
            protected void onPostExecute(Float result) {
                // result is null when there was no location, no shop list or an empty one; the
                // callback runs on the main thread.
                if (callback != null)
                    callback.onReceive(result);
            }
        };
        asyncTask.execute();
    }

    /**
     * Static synchronized, so concurrent lookups run one at a time on the class lock.
     */
    private static synchronized Float getDistanceToNearestShop(
            final int merchantId,
            final int offerId, final Location current) {
        final DbMerchantHelper db = new DbMerchantHelper();
        final ArrayList<Shop> shopList;

        if (offerId > 0)
            shopList = db.getShopsByOfferAndMerchantId(offerId, merchantId);
        else
            shopList = db.getShops(merchantId);

        Float dist = null;
        if (current != null && shopList != null) {
            Log.d(TAG,
                    "getDistanceToNearestShop: getting shoplist, size = "
                            + shopList.size());

            for (Shop s : shopList) {
                Location shopLoc = new Location("");
                shopLoc.setLatitude(s.lat);
                shopLoc.setLongitude(s.lon);

                // distanceTo gives meters; the loop keeps the smallest, so shops at 1200, 850 and
                // 3000 m yield 850.
                float d1 = current.distanceTo(shopLoc);
                Log.d(TAG, "getDistanceToNearestShop: d = " + d1);

                if (dist == null || d1 < dist)
                    dist = d1;
            }
        }
        return dist;
    }

    /**
     * Reads only last known fixes and requests no new one: network first, GPS only if network gave
     * nothing. Returns null when the geo preference is off, both providers are disabled, neither
     * has a fix, or an exception is thrown and printed.
     */
    public static Location getCurrentLocation(Context context) {
        Location location = null;
        if (!getGeoEnabe(context))
            return null;
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // Flag for GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Flag for network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // Fall back to the last known GPS location
                if (isGPSEnabled) {
                    if (location == null) {
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * distance is in meters. From 1000 up it shows kilometers to one decimal in the default
     * locale's format, so 1530 gives "1.5" plus the short kilometer string. Below that it
     * truncates, so 850.7 gives "850" plus the short meter string. Null gives an empty string.
     */
    public static String formatDistanceIntoText(Float distance, Context context) {
        if (null == distance)
            return "";
        Locale loc = context.getResources().getConfiguration().locale;
        String val;
        String txt;
        if (distance >= METERS_IN_KILOMETER) {
            val = String.format("%.1f", distance / METERS_IN_KILOMETER);
            txt = context.getString(R.string.kilometer_short);
        } else {
            val = String.valueOf(distance.intValue());
            txt = context.getString(R.string.meter_short);
        }
        return val + " " + txt;
    }
    public static void setGeoEnabe(boolean b, Context context){
        SharedPreferences sp = DmApplication.getPreferences(context);
        // commit writes synchronously, so the switch is stored before this returns.
        sp.edit().putBoolean(GEO_ENABLE_PREFS_KEY, b).commit();
    }
    
    public static boolean getGeoEnabe(Context context){
        SharedPreferences sp = DmApplication.getPreferences(context);
        // Defaults to true, so location use is on until it is switched off.
        return sp.getBoolean(GEO_ENABLE_PREFS_KEY,true);  
    }
    
    public static void setFilterCIty(City city, Context context){
        Log.i(TAG, "setFilterCIty: " + city);
        SharedPreferences sp = DmApplication.getPreferences(context);
        // The city is stamped with the default locale's country code before serialization, so the
        // stored JSON carries it; null removes both keys so getFilterCity returns null.
        if (city!=null) {
            city.locale = Locale.getDefault().getCountry();
            sp.edit().putInt(FILTER_CITY_ID_KEY, city.id).commit();
            sp.edit().putString(FILTER_CITY_NAME_KEY, new Gson().toJson(city)).commit();
        } else {
            sp.edit().remove(FILTER_CITY_ID_KEY).commit();
            sp.edit().remove(FILTER_CITY_NAME_KEY).commit();
        }
    }
    
    public static void setTempCityId(int id, Context context) {
        SharedPreferences sp = DmApplication.getPreferences(context);
        sp.edit().putInt(FILTER_TEMP_CITY_ID_KEY, id).commit();
    }
    
    public static int getTempCityId(Context context) {
        SharedPreferences sp = DmApplication.getPreferences(context);
        // Returns 0 when no temporary city has been stored.
        return sp.getInt(FILTER_TEMP_CITY_ID_KEY, 0);
    }
    
    public static City getFilterCity(Context context){
        SharedPreferences sp = DmApplication.getPreferences(context);
        City c = null;
        // Both keys must exist; JSON that fails to parse is printed and yields null.
        if(sp.contains(FILTER_CITY_ID_KEY) && sp.contains(FILTER_CITY_NAME_KEY)){
            try {
                c = new Gson().fromJson(sp.getString(FILTER_CITY_NAME_KEY, ""), City.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }
    
    
}
