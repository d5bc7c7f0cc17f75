/*
 * Holds a polygon read from a data map and tests whether a device location lies inside it or
 * within taxMeter.outOfTownKm of it. DriverUtils does both geometry checks.
 */
package org.zalnevex.taxi.driver.model;

import android.location.Location;

import java.util.ArrayList;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

public class Area {
    public int id;

    public ArrayList<Coordinate> points = new ArrayList<>();

    public Area() {
    }

    public Area(Object data) {
        id = DriverUtils.getIntOrZero(data, "id");
        for (Object item : DriverUtils.getList(data, "coordinates")) {
            // Item index 1 becomes the latitude and index 0 the longitude.
            points.add(new Coordinate(
                    DriverUtils.toDouble(DriverUtils.getListItem(item, 1)),
                    DriverUtils.toDouble(DriverUtils.getListItem(item, 0))));
        }
    }

    /**
     * Inside the polygon always counts. Outside, it counts when distanceToPolygon is no more than
     * the meter's outOfTownKm setting.
     */
    public boolean covers(Location location) {
        return DriverUtils.isPointInPolygon(points, location) ||
                DriverUtils.distanceToPolygon(points, location) <= CustomApplication.instance.taxMeter.outOfTownKm;
    }
}
