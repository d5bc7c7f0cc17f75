/*
 * Alarm receiver that restarts TrackingService, but only while the shared TrackerState marks
 * tracking as enabled.
 */
package org.zalnevex.taxi.driver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;

/**
 * Receives the repeating tracking alarm set by TrackingTimers and starts the tracking service
 * again while tracking is marked running.
 */
public class TaximeterReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The null check keeps a broadcast from throwing when no application instance has been
		// set; in that case nothing is started.
		CustomApplication app = CustomApplication.instance;
		if (app != null && app.trackerState.isTrackingEnabled) {
			app.startService(new Intent(app, TrackingService.class));
		}
	}
}
