/*
 * Captures one location fix together with the meter state at the moment of construction, and
 * flattens it into a map with short keys through toMap.
 */
package org.zalnevex.taxi.driver.model;

import android.location.Location;

import java.util.HashMap;

import org.zalnevex.taxi.driver.CustomApplication;

public class TrackPoint {

	public double lat;
	public double lon;
	public long timeSec;
	public String orderStatus;
	public boolean outOfTown;
	public double speedKmh;
	public double totalDistanceKm;
	public boolean meterActive;
	public boolean meterPaused;
	public int fixKind;

	/**
	 * Reads the shared TaxMeter with takeGpsInfo(false), so taking a point leaves the update flag
	 * and the speed decay untouched.
	 */
	public TrackPoint(Location loc) {

		TaxMeter taxMeter = CustomApplication.instance.taxMeter;
		TaxMeter.GpsInfo info = taxMeter.takeGpsInfo(false);
		lat = loc.getLatitude();
		lon = loc.getLongitude();
		// Location time is in milliseconds; this keeps whole seconds.
		timeSec = loc.getTime() / 1000L;

		// The status is "active" once the client is in the car, "arrived" once the car has
		// arrived, otherwise "assigned". It is empty when no updated order exists.
		if (taxMeter.isUpdated && taxMeter.hasActiveOrder && taxMeter.activeOrder.updated) {
			orderStatus = (taxMeter.activeOrder.clientSitInCarAt != null ? "active"   :
				(taxMeter.activeOrder.carArrivedAt      != null ? "arrived"  :
				"assigned"));
		}
		else
			orderStatus = "";

		outOfTown = taxMeter.outOfTown;
		speedKmh = info.avgSpeedKmh;
		totalDistanceKm = info.totalDistanceKm;

		meterActive = taxMeter.isActive;
		meterPaused = taxMeter.isPaused;

		fixKind = 0;
	}

	/**
	 * The short keys are the field names as sent.
	 */
	public HashMap<String, Object> toMap() {

		HashMap<String, Object> m = new HashMap<String, Object>();

		m.put("lat", lat);
		m.put("lon", lon);
		m.put("t",   timeSec);
		m.put("ds",  orderStatus);
		m.put("oot", outOfTown);
		m.put("s",   speedKmh);
		m.put("td",  totalDistanceKm);
		m.put("ta",  meterActive);
		m.put("tp",  meterPaused);
		m.put("um",  fixKind);

		return m;
	}
}
