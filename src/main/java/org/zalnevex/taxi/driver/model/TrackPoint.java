package org.zalnevex.taxi.driver.model;

import android.location.Location;

import java.util.HashMap;

import org.zalnevex.taxi.driver.CustomApplication;

public class TrackPoint {

	public double lat;
	public double lon;
	public long t;
	public String ds;
	public boolean oot;
	public double s;
	public double td;
	public boolean ta;
	public boolean tp;
	public int um;

	/**
	 * Uses takeGpsInfo(false), so building a point neither acknowledges the update flag nor decays
	 * the speed.
	 */
	public TrackPoint(Location loc) {

		TaxMeter st = CustomApplication.instance.taxMeter;
		TaxMeter.GpsInfo info = st.takeGpsInfo(false);
		lat = loc.getLatitude();
		lon = loc.getLongitude();
		// Converts the time from milliseconds to whole seconds.
		t = loc.getTime() / 1000L;

		// The status is given only when the order has been received. "active" takes priority over
		// "arrived", and "assigned" is the fallback.
		if (st.isUpdated && st.hasActiveOrder && st.activeOrder.updated) {
			ds = (st.activeOrder.clientSitInCarAt != null ? "active"   :
				(st.activeOrder.carArrivedAt      != null ? "arrived"  :
				"assigned"));
		}
		else
			ds = "";

		oot = st.outOfTown;
		s = info.avgSpeedKmh;
		td = info.totalDistanceKm;

		ta = st.isActive;
		tp = st.isPaused;

		um = 0;
	}

	public HashMap<String, Object> toMap() {

		HashMap<String, Object> m = new HashMap<String, Object>();

		m.put("lat", lat);
		m.put("lon", lon);
		m.put("t",   t);
		m.put("ds",  ds);
		m.put("oot", oot);
		m.put("s",   s);
		m.put("td",  td);
		m.put("ta",  ta);
		m.put("tp",  tp);
		m.put("um",  um);

		return m;
	}
}
