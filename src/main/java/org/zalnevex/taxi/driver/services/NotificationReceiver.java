/*
 * Alarm receiver that restarts NotificationService, but only while the shared TrackerState has
 * notifications enabled.
 */
package org.zalnevex.taxi.driver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;

/**
 * Receives the repeating polling alarm set by NotificationService and starts that service again
 * while sending is enabled.
 */
public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The null check keeps a broadcast from throwing when no application instance has been
		// set; in that case nothing is started.
		CustomApplication app = CustomApplication.instance;
		if (app != null && app.trackerState.notificationsEnabled) {
			app.startService(new Intent(app, NotificationService.class));
		}
	}
}
