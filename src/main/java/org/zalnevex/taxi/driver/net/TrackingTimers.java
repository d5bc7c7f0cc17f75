/*
 * Turns location tracking on and off and runs the taximeter's price tick. setTracking keeps
 * isTrackingEnabled in tracker state, starts or stops TrackingService, and schedules or cancels a
 * repeating wakeup alarm aimed at TaximeterReceiver. tickTask adds time, downtime and price to the
 * shared TaxMeter for the span since its previous run.
 */
package org.zalnevex.taxi.driver.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.services.TaximeterReceiver;
import org.zalnevex.taxi.driver.services.TrackingService;

public final class TrackingTimers {
	public static final Runnable trackingStarter = new Runnable() {
		@Override
		public void run() {
			CustomApplication app = CustomApplication.instance;
			// The flag is checked when the runnable runs, so a start posted before tracking was
			// turned off does nothing.
			if (app != null && app.trackerState.isTrackingEnabled) {
				app.startService(new Intent(app, TrackingService.class));
			}
		}
	};

	@SuppressLint("ShortAlarm")
	public static void setTracking(boolean enable) {
		CustomApplication app = CustomApplication.instance;
		Intent trackingIntent = new Intent(app, TrackingService.class);
		// Alarm and service change only when the flag actually flips; enabling again while already
		// enabled just starts the service again.
		if (app.trackerState.isTrackingEnabled != enable) {
			app.trackerState.isTrackingEnabled = enable;
			AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// Request code 0 and the same receiver intent give a matching PendingIntent on enable
			// and disable, so cancel finds the alarm set earlier.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0,
					new Intent(app, TaximeterReceiver.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (enable) {
				app.startService(trackingIntent);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
							Calendar.getInstance().getTimeInMillis(),
							1000L, pendingIntent);
				} else {
					// INTERVAL_FIFTEEN_MINUTES / 15 is one minute; earlier versions ask for one
					// second.
					alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
							Calendar.getInstance().getTimeInMillis(),
							AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, pendingIntent);
				}
			} else {
				alarmManager.cancel(pendingIntent);
				app.handler.removeCallbacks(trackingStarter);
				app.stopService(trackingIntent);
			}
		} else if (enable) {
			app.startService(trackingIntent);
		}
	}

	public static final Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			TaxMeter taxMeter = CustomApplication.instance.taxMeter;
			if (taxMeter.isActive) {
				// Update parameters
				long currentMillis = SystemClock.elapsedRealtime();
				TaxMeter.GpsInfo gpsInfo = taxMeter.takeGpsInfo(true);
				long millisDiff = currentMillis - taxMeter.lastTickMs;
				double distanceDelta = gpsInfo.totalDistanceKm - taxMeter.prevDistanceKm;
				// The stamps move on even while paused, so time and distance during a pause are
				// never charged after resuming.
				taxMeter.lastTickMs = currentMillis;
				taxMeter.prevDistanceKm = gpsInfo.totalDistanceKm;

				if (!taxMeter.isPaused) {
					taxMeter.totalTimeMs += millisDiff;
					boolean chargeTime = taxMeter.totalTimeMs > (long) (taxMeter.minMinutes * 60000.0);
					boolean chargeDistance = gpsInfo.totalDistanceKm > taxMeter.minKilometers;
					// Unless modeBefore is "and", crossing either minimum starts both charges.
					// With minimums of 5 minutes and 2 km, a ride at 6 minutes and 1 km is charged
					// for both time and distance, but with "and" the distance charge waits until 2
					// km.
					if (!"and".equals(taxMeter.modeBefore) && (chargeTime || chargeDistance)) {
						chargeTime = true;
						chargeDistance = true;
					}

					if (chargeTime || chargeDistance) {
						String modeAfter;
						double pricePerKilometer;
						double pricePerMinute;

						double distanceRatio;
						double downtimeRatio;

						if (taxMeter.outOfTown) {
							modeAfter = taxMeter.modeAfterOot;
							pricePerKilometer = taxMeter.pricePerKilometerOot;
							pricePerMinute = taxMeter.pricePerDowntimeMinuteOot;
						} else {
							modeAfter = taxMeter.modeAfter;
							pricePerKilometer = taxMeter.pricePerKilometer;
							pricePerMinute = taxMeter.pricePerDowntimeMinute;
						}
						if ("and".equals(modeAfter)) {
							// charge both distance and time in full
							distanceRatio = 1;
							downtimeRatio = 1;
						} else if (gpsInfo.avgSpeedKmh < 0.01) {
							// zero speed - pure time
							distanceRatio = 0;
							downtimeRatio = 1;
						} else if (taxMeter.minSpeedKmh > 1 && gpsInfo.avgSpeedKmh < taxMeter.minSpeedKmh) {
							// under the speed cap - charge kms with ratio corresponding to speed
							distanceRatio = gpsInfo.avgSpeedKmh / taxMeter.minSpeedKmh;
							// With a 20 km/h minimum and a 5 km/h average, distanceRatio is 0.25
							// and downtimeRatio 0.75.
							downtimeRatio = 1 - distanceRatio;
						} else {
							// pure distance
							distanceRatio = 1;
							downtimeRatio = 0;
						}
						if (chargeTime) {
							// A one-minute tick at 10 per minute with downtimeRatio 0.75 adds 7.5.
							taxMeter.currentPrice += pricePerMinute * (millisDiff / 60000.0) * downtimeRatio;
							taxMeter.downtimeMs += millisDiff * downtimeRatio;
						}
						if (chargeDistance) {
							taxMeter.currentPrice += pricePerKilometer * distanceDelta * distanceRatio;
						}
					}
				}
			}
		}
	};
}
