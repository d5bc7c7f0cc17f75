package org.zalnevex.taxi.driver.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.osmdroid.e.f;
import org.osmdroid.views.a.a.a_2;
import org.osmdroid.views.a.a.b_2;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

/**
 * Feeds GPS and network fixes to a single listener, dropping filtered and mock locations.
 */
public class LocationProvider extends a_2 {
	private final LocationManager locationManager;

	/**
	 * Zero time and distance request every update the providers deliver.
	 */
	private long minTime = 0;
	private float minDistance = 0.0f;

	private final f filter;

	private b_2 listener;
	private Location lastLocation;

	public LocationProvider(Context context) {
		super(context);
		filter = new f();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean a(b_2 locationListener) {
		this.listener = locationListener;
		boolean result = false;
		// Only enabled GPS and network providers are subscribed. The result is false if neither is
		// enabled.
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void a() {
		this.listener = null;
		locationManager.removeUpdates(this);
	}

	@Override
	public Location b() {
		return lastLocation;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// When filter.a returns true the fix is dropped, and lastLocation keeps only accepted
		// fixes.
		if (!filter.a(newLocation.getProvider(), System.currentTimeMillis()) &&
				!DriverUtils.isMockLocation(newLocation, CustomApplication.instance)) {
			lastLocation = newLocation;
			if (listener != null) {
				listener.a(lastLocation, this);
			}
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
