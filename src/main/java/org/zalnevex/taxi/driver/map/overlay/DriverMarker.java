/*
 * A map item for one driver that carries the driver id and display fields for the balloon. The
 * icon passed in is only stored; the drawn marker is set separately through setMarker.
 */
package org.zalnevex.taxi.driver.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.views.overlay.OverlayItem;

public class DriverMarker extends OverlayItem {

    public Drawable icon;
    public String title;
    public String snippet;
    public String car;
    public String company;

    /**
     * Used to find the same driver again when the marker overlay is rebuilt.
     */
    public int driverId;

    public DriverMarker(int driverId, String title, String snippet, String company, String car, Drawable icon, org.osmdroid.util.GeoPoint location) {
        super(title, snippet, location);
        this.driverId = driverId;
        this.title = title;
        this.snippet = snippet;
        this.company = company;
        this.car = car;
        this.icon = icon;
    }
}
