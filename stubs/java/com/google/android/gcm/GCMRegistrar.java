// Stand-in for the push service client's GCMRegistrar (Google Cloud Messaging helper library).
// Written for this project's callers only: no real push service is contacted. register() makes up
// a registration id, keeps it in a private preferences file and hands it to the app's
// <package>.GCMIntentService the way the push service would (startService with a REGISTRATION
// intent).
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device of this host supports push. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is taken as correct on this host. */
	public static void checkManifest(Context context) {
	}

	/**
	 * Makes up a registration id, stores it and delivers it to the app's GCMIntentService
	 * (action REGISTRATION, extra "registration_id").
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		storeRegistrationId(context, regId);
		Intent intent = serviceIntent(context);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/**
	 * Clears the stored id and tells the app's GCMIntentService (action REGISTRATION, extra
	 * "unregistered" holding the old id, "" if there was none).
	 */
	public static void unregister(Context context) {
		String old = getRegistrationId(context);
		storeRegistrationId(context, "");
		Intent intent = serviceIntent(context);
		intent.putExtra(EXTRA_UNREGISTERED, old);
		context.startService(intent);
	}

	/** The stored registration id, or "" when not registered (never null). */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static void storeRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId == null ? "" : regId).commit();
	}

	private static Intent serviceIntent(Context context) {
		String pkg = context.getPackageName();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setComponent(new ComponentName(pkg, pkg + ".GCMIntentService"));
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
