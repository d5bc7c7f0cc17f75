/*
 * Supplies device location fixes to one osmdroid location consumer, registering directly with
 * Android's LocationManager for the GPS and network providers. Each fix must pass
 * NetworkLocationIgnorer and a mock-location check before it is stored as the last known location
 * and forwarded. Forwarding needs a start call first, and stop clears the consumer and
 * unregisters.
 */
package org.zalnevex.taxi.driver.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

public class LocationProvider extends GpsMyLocationProvider {
	private final LocationManager locationManager;

	/**
	 * Zero time and zero distance ask for every update the providers deliver.
	 */
	private long minTime = 0;
	private float minDistance = 0.0f;

	private final NetworkLocationIgnorer filter;

	private IMyLocationConsumer listener;
	private Location lastLocation;

	public LocationProvider(Context context) {
		super(context);
		filter = new NetworkLocationIgnorer();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean startLocationProvider(IMyLocationConsumer locationListener) {
		this.listener = locationListener;
		boolean result = false;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void stopLocationProvider() {
		this.listener = null;
		locationManager.removeUpdates(this);
	}

	@Override
	public Location getLastKnownLocation() {
		return lastLocation;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// When filter.shouldIgnore returns true the fix is dropped, and lastLocation keeps only accepted
		// fixes.
		if (!filter.shouldIgnore(newLocation.getProvider(), System.currentTimeMillis()) &&
				!DriverUtils.isMockLocation(newLocation, CustomApplication.instance)) {
			lastLocation = newLocation;
			if (listener != null) {
				listener.onLocationChanged(lastLocation, this);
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
