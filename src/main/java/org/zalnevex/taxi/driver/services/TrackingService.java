/*
 * Records GPS fixes into the shared tracker queue and feeds the active taximeter with distances
 * and speeds. onCreate seeds trackerState.pendingPoints with the last known GPS fix, broadcasts
 * "local:TrackingService" and tries to remove the GPS test provider when mock locations are
 * enabled, then registers LocationTracker for GPS updates. LocationTracker drops mock and
 * not-better fixes, updates bearing and last locations, and while the meter runs tracks the
 * parking zone, tags each point with a fixKind and passes moves with a speed to
 * taxMeter.updateGps. onStartCommand refreshes isGpsEnabled and posts TrackingTimers.tickTask at
 * most once a second. onDestroy unregisters the listener and clears the last location and queue.
 */
package org.zalnevex.taxi.driver.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Area;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackPoint;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.net.TrackingTimers;

public class TrackingService extends Service {
	public class TrackingBinder extends Binder {
	}
	protected LocationManager locationManager;
	protected LocationTracker listener;
	protected final IBinder binder = new TrackingBinder();
	/**
	 * elapsedRealtime of the last tickTask post; 0 after onCreate so the first start command
	 * always posts one.
	 */
	protected long lastTrackTime;
	
	public TrackingService() {
		listener = new LocationTracker();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@TargetApi(8)
	@Override
	public void onCreate() {
		super.onCreate();
		TrackerState trackerState = CustomApplication.instance.trackerState;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Null when the device has no stored GPS fix, in which case nothing is queued.
		trackerState.lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (trackerState.lastLocation != null) {
			TrackPoint point = new TrackPoint(trackerState.lastLocation);
			
			// When the queue refuses the point, its oldest entry is removed and the offer
			// repeated, so the newest point is kept.
			if (!trackerState.pendingPoints.offer(point)) {				
				trackerState.pendingPoints.poll();
				trackerState.pendingPoints.offer(point);
			}
		}
		if (DriverUtils.isMockLocationEnabled(getApplicationContext())) {
			CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:TrackingService"));
			try {
				locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				DriverUtils.logError(e);
			}
		}
		// Updates at most every 100 ms and only after a 10 m move.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 10, listener);
		lastTrackTime = 0;
	}
	@Override
	public void onDestroy() {
		locationManager.removeUpdates(listener);
		CustomApplication.instance.trackerState.lastLocation = null;
		CustomApplication.instance.trackerState.pendingPoints.clear();
		super.onDestroy();
	}
	protected static boolean providersMatch(String provider1, String provider2) {
		// Two null providers count as matching.
		return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
	}
	private static class LocationTracker implements LocationListener {
		/**
		 * Stamps the kind and queues the point, evicting the oldest entry when the queue refuses
		 * it.
		 */
		private void addPoint(TrackerState trackerState, TrackPoint point, int fixKind) {
			point.fixKind = fixKind;
			if (!trackerState.pendingPoints.offer(point)) {				
				trackerState.pendingPoints.poll();
				trackerState.pendingPoints.offer(point);
			}
		}
		@Override
		public void onLocationChanged(Location location) {
			TrackerState trackerState = CustomApplication.instance.trackerState;
			TaxMeter taxMeter = CustomApplication.instance.taxMeter;
			if (DriverUtils.isMockLocation(location, 
					CustomApplication.instance)) {
				return;
			}
			// Compared with trackerState.lastLocation, which only accepted fixes (or the onCreate
			// seed) set.
			if (!isBetterLocation(location, trackerState.lastLocation)) {
				return;
			}
			if (taxMeter.lastLocation != null) {
				// Bearing and the meter's location move only after more than 0.01 km (10 m), so
				// smaller steps add up against the old anchor instead of swinging the bearing.
				if (DriverUtils.distanceKm(taxMeter.lastLocation, location) > 0.01) {
					taxMeter.bearing = bearingBetween(taxMeter.lastLocation, location);
					taxMeter.lastLocation = location;
				}
			} else {
				taxMeter.lastLocation = location;
			}
			trackerState.lastLocation = location;
			TrackPoint point = new TrackPoint(location);
			if (taxMeter.isActive) {				
				// The current zone is kept while it still covers the fix; otherwise the first
				// covering zone in list order is taken, and no covering zone means out of town.
				if (!taxMeter.parkingZones.isEmpty()) {
					if (taxMeter.currentZone != null 
							&& !taxMeter.currentZone.covers(location)) {
						taxMeter.currentZone = null;
					}
					if (taxMeter.currentZone == null) {
						for (Area zone : taxMeter.parkingZones) {
							if (zone.covers(location)) {
								taxMeter.currentZone = zone;
								break;
							}
						}
					}
					taxMeter.outOfTown = (taxMeter.currentZone == null);
				}
				// fixKind marks each point: 0 meter off, 1 first fix, 2 under 10 m, -1 jump over
				// 500 km, 3 speed reported, 4 speed derived, 5 fixes under 100 ms apart. Only 3
				// and 4 reach updateGps.
				TaxMeter.GpsInfo gpsInfo = taxMeter.gpsInfo;
				if (gpsInfo.location == null) {
					addPoint(trackerState, point, 1);
					gpsInfo.location = location;
				} else {
					// Distance in km from the meter's GPS reference location.
					double distance = DriverUtils.distanceKm(gpsInfo.location, location);
					if (distance < 0.01) {
						addPoint(trackerState, point, 2);
					} else if (distance > 500) {
						addPoint(trackerState, point, -1);
					} else if (location.hasSpeed() && location.getSpeed() > 0) {
						addPoint(trackerState, point, 3);
						// getSpeed is in m/s; times 3.6 gives km/h, so 10 m/s becomes 36 km/h.
						taxMeter.updateGps(location, distance, location.getSpeed() * 3.6);
					} else {
						long period = (location.getTime() - gpsInfo.location.getTime()); 
						// Periods under 100 ms, including zero or negative ones, would give huge
						// or undefined speeds and get kind 5 instead.
						if (period >= 100) {
							addPoint(trackerState, point, 4);
							// km per ms times 3,600,000 ms per hour is km/h: 0.05 km over 5000 ms
							// gives 36 km/h.
							taxMeter.updateGps(location, distance, 3600000.0 * distance / period);								
						} else {
							addPoint(trackerState, point, 5);
						}
					}				
				}
			} else {
				addPoint(trackerState, point, 0);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}	
	protected static double bearingBetween(Location location1, Location location2) {
		double latAngle1 = Math.toRadians(location1.getLatitude());
		double latAngle2 = Math.toRadians(location2.getLatitude());
		double lngAngle1 = Math.toRadians(location1.getLongitude());
		double lngAngle2 = Math.toRadians(location2.getLongitude());
		double dLng = lngAngle2 - lngAngle1;
		// Difference of Mercator-projected latitudes, giving a rhumb-line bearing.
		double dPhi = Math.log(Math.tan(latAngle2 / 2 + Math.PI / 4) / Math.tan(latAngle1 / 2 + Math.PI / 4));
		// Takes the shorter way across the 180° meridian: a 350° longitude step becomes -10°.
		if (Math.abs(dLng) > Math.PI) {
			if (dLng > 0.0) {
				dLng = -(2.0 * Math.PI - dLng);
			} else {
				dLng = (2.0 * Math.PI + dLng);
			}
		}
		// atan2 yields -180..180 degrees; adding 360 and taking the remainder maps it to 0..360,
		// so -90 becomes 270.
		return (Math.toDegrees(Math.atan2(dLng, dPhi)) + 360.0) % 360.0;
	}	
	protected static final int TWO_MINUTES = 1000 * 60 * 2;	
	/**
	 * No current fix, or one over two minutes newer, wins; over two minutes older loses. Otherwise
	 * a fix wins if more accurate, if newer and not less accurate, or if newer, from the same
	 * provider and at most 200 m less accurate. Example: 30 s newer with accuracy 150 against 20
	 * gives delta 130, so it wins only from the same provider.
	 */
	protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = providersMatch(
				location.getProvider(), currentBestLocation.getProvider());
		return 
				isMoreAccurate ||
				(isNewer && !isLessAccurate) || 
				(isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CustomApplication app = CustomApplication.instance;
		try {
			// A failing provider check is treated as GPS off.
			app.trackerState.isGpsEnabled = 
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			app.trackerState.isGpsEnabled = false;
		}
		// Force 1 track/s
		long now = SystemClock.elapsedRealtime();
		// Start commands arriving at 0, 400 and 1200 ms after a post give one further tick, at
		// 1200.
		if (now - lastTrackTime >= 1000) {
			lastTrackTime = now;
			app.handler.post(TrackingTimers.tickTask);
		}
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			// Removing before posting keeps a single pending trackingStarter, run 1 s later.
			app.handler.removeCallbacks(TrackingTimers.trackingStarter);
			app.handler.postDelayed(TrackingTimers.trackingStarter, 1000L);
		}
		return START_STICKY;
	}
}
