/*
 * Shows a connection-error alert on the one activity currently bound to this singleton. It shows
 * once at binding time if no connection is available, and again each time an "ACTION_DISCONNECT"
 * broadcast arrives. activate and deActivate must bracket that activity's visible life, because
 * the receiver is registered on it and the singleton keeps the reference until deActivate clears
 * it.
 */
package com.dm.dmbook5.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.MainActivity;

public class DisconnectNotifier {
	private static final String TAG = "DisconnectNotifier";
	private static DisconnectNotifier notifier;
	private Activity activity;

	private IntentFilter filter = new IntentFilter(
			"ACTION_DISCONNECT");
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			showMessage();
		}
	};

	public static DisconnectNotifier getInstance() {
		if (notifier == null)
			notifier = new DisconnectNotifier();
		return notifier;
	}

	private DisconnectNotifier() {

	}

	public void activate(Activity activity) {
		if (this.activity != null)
			deActivate();

		this.activity = activity;

		Log.d(TAG, "DisconnectNotifier: activated");
		// MainActivity is skipped only in this check at binding time; later broadcasts still show
		// the alert there.
		if (!Utils.isConnectionAvailable(activity)
				&& activity.getClass() != MainActivity.class) {
			showMessage();
		}
		activity.registerReceiver(receiver, filter);
	}

	public void deActivate() {
		Log.d(TAG, "DisconnectNotifier: deActivated");
		if (activity != null) {
			activity.unregisterReceiver(receiver);
			activity = null;
		} else
			Log.w(TAG, "deActivate(): acitivity is NULL");
	}

	/**
	 * The alert is posted to the bound activity's UI thread, so it can be raised from any thread.
	 */
	private void showMessage() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UiUtils.showAlert(activity, R.string.common_error_title,
						R.string.error_connection);
			}
		});
	}
}
