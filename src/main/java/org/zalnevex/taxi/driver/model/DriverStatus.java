/*
 * Holds the current driver's status as read from a data map: identity, shift start, queue mode, a
 * server-side position, two zone radii and a GeoPoint location. The constructor sets every field
 * once through DriverUtils getters. The location comes from a lon/lat pair whose elements are
 * swapped into GeoPoint's latitude-first order.
 */
package org.zalnevex.taxi.driver.model;

import org.osmdroid.util.GeoPoint;
import org.zalnevex.taxi.driver.DriverUtils;

public class DriverStatus {
    public int id;

    public String status;
    public String firstName;
    public String car;
    public String companyName;
    public String callsign;
    public String shiftStartedAt;
    public boolean unavailable;
    public boolean alternativeQueue;
    public double serverLatitude;
    public double serverLongitude;
    public int alternativeTimePassed;

    public double totalZoneRadiusKm;
    public double parkingZoneRadiusKm;

    public GeoPoint location;

    public DriverStatus(Object data) {
        id = DriverUtils.getIntegerOrZero(data, "id");
        status = DriverUtils.getStringOrEmpty(data, "status");
        firstName = DriverUtils.getStringOrEmpty(data, "firstName");
        car = DriverUtils.getStringOrEmpty(data, "car");
        companyName = DriverUtils.getStringOrEmpty(data, "companyName");
        callsign = DriverUtils.getStringOrEmpty(data, "callsign");
        shiftStartedAt = DriverUtils.getStringOrEmpty(data, "shiftStartedAt");
        unavailable = DriverUtils.getBooleanOrFalse(data, "unavailable");
        // The key is spelled alternativeQueueAlghoritm, the same spelling Zone reads, and must
        // match the incoming data as written.
        alternativeQueue = DriverUtils.getBooleanOrFalse(data, "alternativeQueueAlghoritm");
        // The server-reported coordinates are kept apart from location, which is built from the
        // lonlat pair below.
        serverLatitude = DriverUtils.getDoubleOrZero(data, "serverLatitude");
        serverLongitude = DriverUtils.getDoubleOrZero(data, "serverLongitude");
        alternativeTimePassed = DriverUtils.getIntOrZero(data, "alternativeTimePassed");

        totalZoneRadiusKm = DriverUtils.getDoubleOrZero(data, "totalZoneRadiusInKm");
        parkingZoneRadiusKm = DriverUtils.getDoubleOrZero(data, "parkingZoneRadiusInKm");

        // "lonlat" holds [lon, lat]
        location = new GeoPoint(
                DriverUtils.toDouble(DriverUtils.getNestedListItem(data, "lonlat", 1)),
                DriverUtils.toDouble(DriverUtils.getNestedListItem(data, "lonlat", 0)));
    }
}
