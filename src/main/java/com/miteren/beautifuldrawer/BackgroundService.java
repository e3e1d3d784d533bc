/*
 * Keeps one ongoing notification posted for as long as the service instance exists. The
 * notification is posted in onCreate and cancelled in onDestroy, so its lifetime follows the
 * service's create and destroy calls, not binding alone. A client in the same process binds and
 * gets the running instance back through LocalBinder.getService. On Android 8.0 and later the
 * notification channel is registered before the first notify.
 */
package com.miteren.beautifuldrawer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Shows an ongoing notification that opens the app while it runs. MainActivity starts it, binds
 * it through LocalBinder, and stops it when the showNotification setting is turned off.
 */
public class BackgroundService extends Service {

	/**
	 * The same id is used by notify and by cancel, so each instance replaces and then removes only
	 * its own notification.
	 */
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "beautifuldrawer";

	/**
	 * One binder per service instance; getService hands back the enclosing object, so a bound
	 * client calls the service's methods directly.
	 */
	final IBinder binder = new LocalBinder();
	NotificationManager notificationManager;

	public class LocalBinder extends Binder {
		BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String appName = getString(R.string.app_name);
		// Channels exist only from API 26; older versions take the channel id in the builder and
		// ignore it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					appName, NotificationManager.IMPORTANCE_LOW));

		// The tap opens MainActivity; FLAG_IMMUTABLE keeps the receiving side from filling in or
		// changing the wrapped intent.
		PendingIntent openApp = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.bd_notification_icon)
				.setContentTitle(appName)
				.setContentIntent(openApp)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onDestroy() {
		// Cancel before super.onDestroy so the ongoing notification never outlives the service.
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

}
