/*
 * Sets up an osmdroid map view for the driver app and manages its overlays: optional zone circles,
 * a location-following overlay, one overlay of driver markers and a single checkpoint pin. The
 * controller is also the follow guard that the following overlay asks, so the map stops tracking
 * the own position while a driver balloon is open or a driver request is pending. Callers tie
 * pause and resume to the host lifecycle and call showDrivers whenever the shared driver list
 * changes. To open a given driver, they call setSelectedDriverId and then showDrivers. The tile
 * URL, own user id, driver list and last location all come from the shared application instance.
 */
package org.zalnevex.taxi.driver.map;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.LinkedList;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.map.balloon.DriverBalloon;
import org.zalnevex.taxi.driver.map.overlay.AccuracyOverlay;
import org.zalnevex.taxi.driver.map.overlay.DriverMarker;
import org.zalnevex.taxi.driver.map.overlay.FollowLocationOverlay;
import org.zalnevex.taxi.driver.map.overlay.SelectableOverlay;
import org.zalnevex.taxi.driver.model.DriverStatus;
import org.zalnevex.taxi.driver.net.LocationProvider;

public class MapController implements FollowLocationOverlay.FollowGuard {

    private Context context;
    private MapView mapView;
    private FollowLocationOverlay followOverlay;
    private SelectableOverlay<DriverMarker> driverOverlay;
    private org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem> checkpointOverlay;
    private org.osmdroid.util.GeoPoint checkpoint;
    /**
     * Id of a driver to open on the next showDrivers call; 0 means no request. It is cleared after
     * it is applied, and while it is nonzero canFollow returns false.
     */
    private int selectedDriverId;

    private Drawable checkpointIcon;
    private Drawable driverDefaultIcon;
    private Drawable iconActive;
    private Drawable iconBusy;
    private Drawable iconUnknown;
    /**
     * Icon given to the own driver's marker, so that entry can hold a balloon without drawing a
     * visible icon.
     */
    private Drawable transparentIcon;

    private String statusActiveText;
    private String statusBusyText;
    private String statusUnknownText;

    /**
     * Maps a server status string to a localized label; any value other than "active" or "busy",
     * including null, gets the unknown label.
     */
    private String statusText(String status) {
        if ("active".equals(status)) {
            return statusActiveText;
        } else if ("busy".equals(status)) {
            return statusBusyText;
        } else {
            return statusUnknownText;
        }
    }

    /**
     * Same status matching as statusText, returning the marker icon instead.
     */
    private Drawable statusIcon(String status) {
        if ("active".equals(status)) {
            return iconActive;
        } else if ("busy".equals(status)) {
            return iconBusy;
        } else {
            return iconUnknown;
        }
    }

    /**
     * Same as the four-argument constructor with accuracy mode off.
     */
    public MapController(Context ctx, MapView mapView, boolean followLocation) {
        this(ctx, mapView, followLocation, false);
    }

    public MapController(Context ctx, MapView mapView, boolean followLocation, boolean followInAccuracyMode) {
        this.context = ctx;
        this.mapView = mapView;
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        // Uses the default Mapnik tiles unless a tile server URL is configured; otherwise it
        // builds a tile source on that URL with zoom levels 1 to 18 and 256-pixel PNG tiles.
        if (CustomApplication.instance.taxMeter.tileServerUrl == null) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
        } else {
            mapView.setTileSource(new XYTileSource("Own", null, 1, 18, 256, ".png", new String[]{CustomApplication.instance.taxMeter.tileServerUrl}));
        }

        // The zone circle overlay is added before the other overlays so it is drawn beneath them.
        // If it fails to build, the error is logged and the map works without it.
        if (followInAccuracyMode) {
            try {
                mapView.getOverlays().add(new AccuracyOverlay(ctx));
            } catch (Exception e) {
                DriverUtils.logError(e);
            }
        }

        try {
            // The followLocation flag goes into the overlay's bearing parameter, so it decides
            // whether the map rotates to the heading. If construction throws, followOverlay stays
            // null, and pause, resume and showCheckpoint check for that.
            followOverlay = new FollowLocationOverlay(ctx, new LocationProvider(ctx), mapView, followLocation, this);
            if (followInAccuracyMode) {
                followOverlay.setDrawAccuracyEnabled(false);
            }
            mapView.getOverlays().add(followOverlay);
        } catch (Exception e) {
            DriverUtils.logError(e);
        }

        // Accuracy mode starts at zoom 12, the normal map at 17.
        mapView.getController().setZoom(followInAccuracyMode ? 12 : 17);
        // Centers on the last tracked fix, or on a fixed coordinate when there has been none yet.
        Location lastLocation = CustomApplication.instance.trackerState.lastLocation;
        if (lastLocation != null) {
            mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
        } else {
            mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(53.670700, 23.873600));
        }

        statusActiveText = context.getResources().getString(R.string.map_driver_status_active);
        statusBusyText = context.getResources().getString(R.string.map_driver_status_busy);
        statusUnknownText = context.getResources().getString(R.string.map_driver_status_unknown);

        iconActive = context.getResources().getDrawable(R.drawable.tax_driver_active);
        iconBusy = context.getResources().getDrawable(R.drawable.tax_driver_busy);
        iconUnknown = context.getResources().getDrawable(R.drawable.tax_driver_unknown);
        checkpointIcon = context.getResources().getDrawable(R.drawable.tax_map_pin_start);
        driverDefaultIcon = context.getResources().getDrawable(R.drawable.tax_driver_default_icon);

        // A ColorDrawable of color 0 is fully transparent.
        transparentIcon = new ColorDrawable(0);
    }

    /**
     * Stops following and location updates and cancels any pending automatic resume; resume below
     * turns updates back on and follows again only if canFollow allows it.
     */
    public void pause() {
        if (followOverlay != null) {
            followOverlay.stopFollow();
        }
    }

    public void resume() {
        if (followOverlay != null) {
            followOverlay.restoreFollow();
        }
    }

    /**
     * Only stores the id; nothing changes on the map until the next showDrivers.
     */
    public void setSelectedDriverId(int driverId) {
        this.selectedDriverId = driverId;
    }

    /**
     * Rebuilds the driver overlay from the current driversOnMap list and keeps the open balloon on the
     * same driver across refreshes.
     */
    public void showDrivers(String statusFilter) {
        LinkedList<DriverStatus> drivers = CustomApplication.instance.taxMeter.driversOnMap;
        try {
            boolean balloonWasOpen = false;
            // An open balloon takes precedence over a requested id. For example, with the balloon
            // on driver 7 and selectedDriverId 12, this becomes 7. Driver 7's balloon is reopened,
            // the map moves to it because 12 is nonzero, and the request is cleared.
            int selectedIdBeforeUpdate = selectedDriverId;
            if (driverOverlay != null) {
                if (driverOverlay.getSelected() != null) {
                    selectedIdBeforeUpdate = driverOverlay.getSelected().driverId;
                    balloonWasOpen = true;
                }
                // The old overlay's balloon is hidden and the overlay is removed before the new
                // one is built, so at most one driver overlay is ever on the map.
                driverOverlay.deselect();
                mapView.getOverlays().remove(driverOverlay);
            }

            LinkedList<DriverMarker> markers = new LinkedList<DriverMarker>();

            DriverMarker selected = null;
            DriverMarker marker;
            for (DriverStatus driver : drivers) {
                // the requested driver is always shown; otherwise skip the own driver and drivers not matching the filter
                if (driver.id == selectedDriverId || !(driver.id == CustomApplication.instance.taxMeter.userId || (statusFilter != null && !statusFilter.equals(driver.status)))) {
                    marker = new DriverMarker(driver.id, driver.firstName + " (" + driver.callsign + ") " + driver.shiftStartedAt, statusText(driver.status),
                            driver.companyName, driver.car, driverDefaultIcon, driver.location);
                    // The own driver only gets this far when it is the requested id, and its
                    // marker is then invisible.
                    if (driver.id != CustomApplication.instance.taxMeter.userId) {
                        marker.setMarker(statusIcon(driver.status));
                    } else {
                        marker.setMarker(transparentIcon);
                    }
                    markers.add(marker);
                    if (driver.id == selectedIdBeforeUpdate) {
                        selected = marker;
                    }
                }
            }

            // A fresh overlay and balloon are built on every refresh instead of updating the old
            // items.
            driverOverlay = new SelectableOverlay<DriverMarker>(context, mapView, new DriverBalloon(mapView), markers);
            mapView.getOverlays().add(driverOverlay);

            if (selected != null) {
                // The map is animated only when a driver was requested; a plain refresh reopens
                // the balloon in place. Following is then switched off and the request cleared. If
                // the requested id is the own id it is kept, so canFollow stays false.
                driverOverlay.select(selected, selectedDriverId != 0);
                if (selectedDriverId != 0 && selectedDriverId != CustomApplication.instance.taxMeter.userId) {
                    followOverlay.disableFollowLocation();
                    selectedDriverId = 0;
                }
            } else if (balloonWasOpen) {
                selectedDriverId = 0;
            }

            mapView.invalidate();
        } catch (Exception e) {
            DriverUtils.logError("MapController.showDrivers", e);
        }
    }

    public void showCheckpoint(org.osmdroid.util.GeoPoint location) {
        // Does nothing when the same point is already shown. The field is set before the try, so a
        // failed build still counts as shown.
        if (checkpoint == null || !checkpoint.equals(location)) {
            checkpoint = location;
            try {
                OverlayItem checkpointMarker = new OverlayItem("", "", location);
                checkpointMarker.setMarker(checkpointIcon);

                LinkedList<OverlayItem> markers = new LinkedList<OverlayItem>();
                markers.add(checkpointMarker);

                // Only one pin exists at a time; the previous overlay is replaced, not added to.
                if (checkpointOverlay != null) {
                    mapView.getOverlays().remove(checkpointOverlay);
                }
                checkpointOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(markers, null,
                        new org.osmdroid.util.ResourceProxyImpl(context));
                mapView.getOverlays().add(checkpointOverlay);

                if (followOverlay != null) {
                    // Zooms so both the own position and the pin fit, or defers that until the
                    // first fix.
                    followOverlay.animateTo(location);
                }

                mapView.invalidate();
            } catch (Exception e) {
                DriverUtils.logError("MapController.showCheckpoints", e);
            }
        }
    }

    /**
     * Does nothing unless a pin is shown. Clearing the field lets a later showCheckpoint with the
     * same point add it again.
     */
    public void removeCheckpoint() {
        if (checkpoint != null) {
            checkpoint = null;
            try {
                mapView.getOverlays().remove(checkpointOverlay);
                mapView.invalidate();
            } catch (Exception e) {
                DriverUtils.logError("MapController.removeCheckpoint", e);
            }
        }
    }

    @Override
    public boolean canFollow() {
        // Following is allowed only with no pending request and no visible balloon; getSelected
        // returns null once the balloon is hidden.
        return selectedDriverId == 0 && (driverOverlay == null || driverOverlay.getSelected() == null);
    }

    /**
     * postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
     */
    public void refresh() {
        mapView.postInvalidate();
    }
}
