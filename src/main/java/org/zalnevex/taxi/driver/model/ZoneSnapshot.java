/*
 * Holds lists of parkings and drivers parsed from a data map.
 */
package org.zalnevex.taxi.driver.model;

import java.util.LinkedList;

import org.zalnevex.taxi.driver.DriverUtils;

public class ZoneSnapshot {
    public LinkedList<Parking> parkings;
    public LinkedList<Driver> drivers;

    public ZoneSnapshot() {}

    /**
     * Each list is built only when hasValue reports its key; otherwise it stays null, which
     * callers must check before iterating.
     */
    public ZoneSnapshot(Object data) {
        if (DriverUtils.hasValue(data, "parkings")) {
            parkings = new LinkedList<>();
            for (Object item : DriverUtils.getList(data, "parkings")) {
                parkings.add(new Parking(item));
            }
        }

        if (DriverUtils.hasValue(data, "drivers")) {
            drivers = new LinkedList<>();
            for (Object item : DriverUtils.getList(data, "drivers")) {
                drivers.add(new Driver(item));
            }
        }
    }
}
