/*
 * Binds the shared DisconnectNotifier singleton to this screen only while it is resumed. It
 * activates after the framework's own resume and deactivates before the framework pauses, so the
 * binding never outlives the foreground state.
 */
package com.dm.dmbook5.activity;

import android.support.v4.app.FragmentActivity;

import com.dm.dmbook5.utils.DisconnectNotifier;

/**
 * Base of the support-fragment screens outside the main one (tour, registration, city search, map).
 * Like ThreadSaveActivity and MainActivity, it keeps the DisconnectNotifier bound to the screen
 * while it is in front, so a lost connection is reported on whichever screen is showing.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		DisconnectNotifier.getInstance().activate(this);
	}

	@Override
	protected void onPause() {
		DisconnectNotifier.getInstance().deActivate();
		super.onPause();
	}
}
