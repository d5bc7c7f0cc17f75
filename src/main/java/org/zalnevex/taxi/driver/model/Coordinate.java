/*
 * Plain latitude and longitude pair. The no-argument constructor leaves both at 0.
 */
package org.zalnevex.taxi.driver.model;

public class Coordinate {
    public double lat;
    public double lon;

    public Coordinate() {
    }

    public Coordinate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
