/*
 * Keeps a foreground notification up while WebContentActivity is open; the activity starts and
 * binds it, and stops it on destroy. Each start command posts the same notification id, so the
 * notification is replaced rather than duplicated. Tapping it reopens WebContentActivity with
 * FLAG_ACTIVITY_SINGLE_TOP, which reuses an instance already on top.
 */
package it.velreria.vimar.webview.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import it.velreria.vimar.webview.R;
import it.velreria.vimar.webview.ui.activities.WebContentActivity;

public class WebViewService extends Service{

	private static final int NOTIFICATION_ID = 4242;
	private final static String TAG = WebViewService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "Service bound");
		// No binder is returned, so binding gives the client no interface to call.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "On start command");
		Intent intent_to_launch = new Intent(this, WebContentActivity.class);
		intent_to_launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent_to_launch, 0);

		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.icon);
		notificationBuilder.setContentTitle(getString(R.string.vimar_webview_app_name));
		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();

		// FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
		// notifications.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(NOTIFICATION_ID, notification);

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is never read, so a null one on restart does no harm.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

}
