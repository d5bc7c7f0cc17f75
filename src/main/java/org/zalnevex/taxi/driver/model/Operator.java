/*
 * Holds an operator record read from a data map: id, full name, callsign and a position.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class Operator {
    public int id;
    public String fullName;
    public String callsign;
    public double lat;
    public double lon;

    public Operator(Object data) {
        id = DriverUtils.getIntegerOrZero(data, "id");
        fullName = DriverUtils.getStringOrEmpty(data, "fullName");
        callsign = DriverUtils.getStringOrEmpty(data, "callsign");
        lat = DriverUtils.getDoubleOrZero(data, "lat");
        // Longitude is read from the key long, not lon.
        lon = DriverUtils.getDoubleOrZero(data, "long");
    }
}
