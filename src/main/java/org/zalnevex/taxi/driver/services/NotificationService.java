/*
 * Keeps a foreground service alive that periodically syncs driver state while the user is logged
 * in. setEnabled records the flag in trackerState and either starts the service and schedules a
 * repeating wake-up alarm to NotificationReceiver, or cancels that alarm, the keep-alive runnable
 * and the service. Each onStartCommand shows the ongoing notification once, then runs
 * StateSyncCommand.start(1) with GrabMessagesCommand at most every 10 s and
 * StateSyncCommand.start(0) at most every 2.5 s between them. On API 19 and later it also reposts
 * keepAliveTask 2.5 s ahead, and that task starts the service again while notifications stay
 * enabled.
 */
package org.zalnevex.taxi.driver.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.commands.GrabMessagesCommand;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;

public class NotificationService extends Service {
	public class NotificationBinder extends Binder {
	}
	protected final IBinder binder = new NotificationBinder();
	protected boolean foregroundStarted;
	protected long lastPollTime;
	protected long lastSyncTime;

	@SuppressLint("ShortAlarm")
	public static void setEnabled(boolean enabled) {
		CustomApplication app = CustomApplication.instance;
		// Acting only on a change means repeated calls with the same value neither re-register the
		// alarm nor restart the service.
		if (app.trackerState.notificationsEnabled != enabled) {
			app.trackerState.notificationsEnabled = enabled;
			AlarmManager alarmManager = (AlarmManager) app.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(app, NotificationService.class);
			// Same context, request code 0 and target as when enabling, so the intent built on
			// disable matches the registered one and cancel removes that alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, 
					new Intent(app, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			if (enabled) {
				app.startService(intent);
				// Below API 19 an exact alarm fires every 2.5 s; from 19 on the alarm is inexact
				// at 60 s and keepAliveTask supplies the 2.5 s restarts.
				if (android.os.Build.VERSION.SDK_INT < 19) {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
						Calendar.getInstance().getTimeInMillis(), 2500, pendingIntent);
				} else {
					alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
						Calendar.getInstance().getTimeInMillis(), 60000, pendingIntent);
				}
			} else {
				alarmManager.cancel(pendingIntent);
				app.handler.removeCallbacks(keepAliveTask);
				app.stopService(intent);
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		foregroundStarted = false;
		lastPollTime = 0;
		lastSyncTime = 0;
	}
	@Override
	public void onDestroy() {
		if (foregroundStarted) {
			stopForeground(true);
		}
		super.onDestroy();
	}
	private static final Runnable keepAliveTask = new Runnable() {
		@Override
		public void run() {
			CustomApplication app = CustomApplication.instance;
			if (app != null && app.trackerState.notificationsEnabled) {
				app.startService(new Intent(app, NotificationService.class));
			}
		}
	};
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final CustomApplication app = CustomApplication.instance;
		// The notification and startForeground happen once per service instance; onCreate resets
		// the flag, and onDestroy removes the notification only if it was shown.
		if (!foregroundStarted) {
			foregroundStarted = true;
			startForeground(2, new NotificationCompat.Builder(app)
				.setSmallIcon(R.drawable.ic_foreground_notification)
				.setContentIntent(PendingIntent.getActivity(app, 0,
					new Intent(app, MainActivity.class), 0))
				.setContentTitle(app.getString(R.string.app_name))
				.setContentText(app.getString(R.string.notification_service_active))
				.setAutoCancel(false)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.build()
			);
		}
		// Do background grabbing only while logged in, with an authorization token held
		if (app.taxMeter.authToken != null) {
			long now = SystemClock.elapsedRealtime();
			// 10 s sync interval
			if (now - lastSyncTime >= 10000) {
				lastSyncTime = now;
				// Resetting the poll mark too stops a partial sync from following right after a
				// full one.
				lastPollTime = now;
				StateSyncCommand.start(1);
				GrabMessagesCommand.start();
			} else if (now - lastPollTime >= 2500) {
				lastPollTime = now;
				StateSyncCommand.start(0);
			}
		}
		// Restart itself frequently
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			// Removing before posting keeps a single pending keepAliveTask however often start
			// commands arrive.
			app.handler.removeCallbacks(keepAliveTask);
			app.handler.postDelayed(keepAliveTask, 2500);
		}
		return START_STICKY;
	}
}
