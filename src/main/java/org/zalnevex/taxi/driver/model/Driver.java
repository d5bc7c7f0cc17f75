/*
 * Copies a driver's user id, first name, callsign, car shortcut and availability flag out of a
 * data map, once, in the constructor.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class Driver {
    public int userId;
    public String firstName;
    public String callsign;
    public String carShortcut;
    public boolean unavailable;

    public Driver(Object data) {
        userId = DriverUtils.getIntegerOrZero(data, "userId");
        firstName = DriverUtils.getStringOrEmpty(data, "firstName");
        callsign = DriverUtils.getStringOrEmpty(data, "callsign");
        carShortcut = DriverUtils.getStringOrEmpty(data, "carShortcut");
        unavailable = DriverUtils.getBooleanOrFalse(data, "unavailable");
    }
}
