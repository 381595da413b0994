/*
 * Receives cloud push messages: a new registration id is passed to the network helper, and each
 * incoming message is copied into a PushNotification and posted as a system notification that
 * opens MainActivity. The other callbacks only log, and a recoverable error returns the base
 * class's decision unchanged.
 */
package com.dm.dmbook5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.model.PushNotification;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		NetworkServiceHelper.getInstance(context).registerGCM(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "Received message. Extras: " + intent.getExtras());

		// Extras are read by key as they arrive; a missing key leaves that field null.
		PushNotification notification = new PushNotification();
		notification.text = intent.getStringExtra("text");
		notification.title = intent.getStringExtra("title");
		notification.type = intent.getStringExtra("type");
		notification.url = intent.getStringExtra("pageURL");
		

		generateNotification(context, notification);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

		Log.d(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * The notification's id is both the PendingIntent request code and the notify id, so a later
	 * push with the same id replaces the shown notification and, through FLAG_UPDATE_CURRENT, the
	 * extras that a tap delivers.
	 */
	public static void generateNotification(Context context, PushNotification pushNotification) {

		Intent resultIntent = new Intent(context, MainActivity.class);
		// If MainActivity is already in the task, the screens above it are cleared and it receives
		// this intent instead of a new copy being created.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("push_notification", pushNotification );
		
		PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(context, pushNotification.getId(), resultIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(pushNotification.title)
		        .setContentText(pushNotification.text)
		        .setContentIntent(resultPendingIntent)
		        .setSound(alarmSound);

		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = mBuilder.build();
		// Auto-cancel removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(pushNotification.getId(), n);
	}
}
