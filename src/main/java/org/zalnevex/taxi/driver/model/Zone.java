/*
 * Holds zone settings parsed from a data map. copyFrom overwrites one instance in place from
 * another.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class Zone {
    public int id;
    public String name;
    public boolean alternativeQueue;
    public double totalZoneRadiusKm;
    public double parkingZoneRadiusKm;

    public Zone() {}

    public Zone(Object data) {
        id = DriverUtils.getIntegerOrZero(data, "id");
        name = DriverUtils.getStringOrEmpty(data, "name");
        alternativeQueue = DriverUtils.getBooleanOrFalse(data, "alternativeQueueAlghoritm");
        totalZoneRadiusKm = DriverUtils.getDoubleOrZero(data, "totalZoneRadiusInKm");
        parkingZoneRadiusKm = DriverUtils.getDoubleOrZero(data, "parkingZoneRadiusInKm");
    }

    /**
     * Copies all five fields, including the two radii that equals ignores.
     */
    public void copyFrom(Zone zone) {
        id = zone.id;
        name = zone.name;
        alternativeQueue = zone.alternativeQueue;
        totalZoneRadiusKm = zone.totalZoneRadiusKm;
        parkingZoneRadiusKm = zone.parkingZoneRadiusKm;
    }

    /**
     * Equality uses only id, name and alternativeQueue. Two zones that differ only in a radius are
     * equal, so a change of radius alone is not seen by equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Zone)) return false;

        final Zone zone = (Zone) o;

        if (id != zone.id) return false;
        if (name != null ? !name.equals(zone.name) : zone.name != null) return false;
        return alternativeQueue == zone.alternativeQueue;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal zones get equal hashes.
        int result = 527 + id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (alternativeQueue ? 1 : 0);
        return result;
    }
}
