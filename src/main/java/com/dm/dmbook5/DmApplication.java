/*
 * Holds process-wide state for the app: on start it resets the network service, caches display
 * metrics in static fields and creates one shared database helper, which getDB then opens for
 * writing. Static helpers also hand out descending ids and read or write the private preference
 * files, including the flag for the shown tour.
 */
package com.dm.dmbook5;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.service.NetworkService;

public class DmApplication extends Application {
	private static final String CACHE_PREFERENCES_NAME = DmApplication.class.getName() + ".CACHE_PREFERENCES_NAME";
	public static final String DEFAULT_SUPPORT_ADDRESS = "support@mail.example";

	private static final String PREFERENCES_NAME = "DINECT_PREFS";
	private static final String PREFERENCES_SHOWN_TOUR_FLAG = "PREFERENCES_SHOWN_TOUR_FLAG";
	private static int tryCounter = 0;
	private static int ownId = 2130706431;
	public static volatile DbHelper openHelper;

	public static DisplayMetrics deviceMetrics;
	public static float deviceHeight;
	public static float deviceWidth;
	public static int dpi;

	@Override
	public void onCreate() {
		NetworkService.reset();

		deviceMetrics = getResources().getDisplayMetrics();
		dpi = deviceMetrics.densityDpi;
		deviceHeight = deviceMetrics.heightPixels;
		deviceWidth = deviceMetrics.widthPixels;

		if (openHelper == null) {
			openHelper = new DbHelper(this);
		}

		super.onCreate();
	}

	/**
	 * Counts the shared ownId down by one per call and stops at 1, so once the start value is used
	 * up every call returns 1.
	 */
	public static int generateOwnId() {
		if (ownId > 1) {
			ownId--;
		}

		return ownId;
	}

	/**
	 * On failure bumps the static tryCounter and retries recursively while it is below 5, then
	 * returns null; the counter is shared, so failures in earlier calls count toward the same
	 * limit.
	 */
	public static synchronized SQLiteDatabase getDB() {
		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			return db;
		} catch (Exception e) {
			tryCounter++;
			if (tryCounter < 5) {
				return getDB();
			} else {
				return null;
			}
		}
	}

	public static boolean isTourAlreadyShown(Context c) {
		return getPreferences(c).getBoolean(PREFERENCES_SHOWN_TOUR_FLAG, false);
	}

	public static void setTourShown(Context c) {
		getPreferences(c).edit().putBoolean(PREFERENCES_SHOWN_TOUR_FLAG, true).commit();
	}

	public static SharedPreferences getPreferences(Context c) {
		return c != null ? c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
	}

	public static SharedPreferences getCachePreferences(Context c) {
		return c != null ? c.getSharedPreferences(CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
	}

}
