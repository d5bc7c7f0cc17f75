/*
 * Draws zone circles on the map from the shared tax meter data: translucent filled circles for
 * other active drivers in the alternative queue, and green outline circles for the own selected
 * car kind. Each circle pair is a total zone and a parking zone around a server-reported
 * coordinate, sized in meters and converted to screen pixels for the current zoom and latitude.
 * Nothing is drawn until the tax meter has been updated and a car kind is selected.
 */
package org.zalnevex.taxi.driver.map.overlay;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SafeDrawOverlay;
import org.osmdroid.views.util.constants.MapViewConstants;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.DriverStatus;
import org.zalnevex.taxi.driver.model.TaxMeter;

public class AccuracyOverlay extends SafeDrawOverlay {

    /**
     * One paint is reused for every circle, so each branch sets alpha and style before drawing.
     */
    private final org.osmdroid.views.safecanvas.SafePaint paint = new org.osmdroid.views.safecanvas.SafePaint();

    public AccuracyOverlay(Context ctx) {
        super(ctx);
        paint.setAntiAlias(true);
    }

    /**
     * Draws the total zone circle and then the parking circle around one coordinate; a radius of
     * zero or less skips that circle.
     */
    private void drawCircles(final org.osmdroid.views.safecanvas.ISafeCanvas canvas, MapView mapView, double latitude, double longitude, double totalZoneRadiusKm, double parkingRadiusKm, boolean ownCircles) {
        // project at a fixed level of detail, then shift down to the current zoom
        final Point center = new Point();
        TileSystem.LatLongToPixelXY(latitude, longitude, MapViewConstants.MAXIMUM_ZOOMLEVEL, center);
        int mapSize = TileSystem.MapSize(MapViewConstants.MAXIMUM_ZOOMLEVEL);
        // Shifts the origin from the world's top-left corner to its center, matching the
        // coordinate space the canvas is drawn in.
        center.offset(-mapSize / 2, -mapSize / 2);

        // Each zoom level halves the pixel scale, so shifting right by this difference rescales.
        // For example, a difference of 5 turns an x of 3200 into 100.
        int zoomDifference = MapViewConstants.MAXIMUM_ZOOMLEVEL - mapView.getProjection().getZoomLevel();

        if (totalZoneRadiusKm > 0) {
            // Example: a 1.5 km radius becomes 1500 divided by the value GroundResolution returns for this
            // latitude and zoom.
            float radiusPixels = (float) totalZoneRadiusKm * 1000f / (float) TileSystem.GroundResolution(latitude, mapView.getZoomLevel());

            // Own zone is a 150-alpha, 4-pixel outline; other drivers' zones are filled at alpha
            // 50 so overlaps stay visible.
            if (ownCircles) {
                paint.setAlpha(150);
                paint.setStrokeWidth(4);
                paint.setStyle(Paint.Style.STROKE);
            } else {
                paint.setAlpha(50);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.drawCircle(center.x >> zoomDifference, center.y >> zoomDifference, radiusPixels, paint);
        }

        // The parking zone is always a thin 1-pixel outline at alpha 150.
        if (parkingRadiusKm > 0) {
            float radiusPixels = (float) parkingRadiusKm * 1000f / (float) TileSystem.GroundResolution(latitude, mapView.getZoomLevel());
            paint.setAlpha(150);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center.x >> zoomDifference, center.y >> zoomDifference, radiusPixels, paint);
        }
    }

    @Override
    protected void drawSafe(org.osmdroid.views.safecanvas.ISafeCanvas canvas, MapView mapView, boolean shadow) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // The shadow pass is skipped so circles are drawn only once per frame.
        if (!shadow && taxMeter.isUpdated && taxMeter.selectedCarKind != null) {
            for (final DriverStatus driver : taxMeter.driversOnMap) {
                if (driver.id != CustomApplication.instance.taxMeter.userId) {
                    // Only active drivers in the alternative queue whose total zone is at least as
                    // large as the own car kind's zone are drawn.
                    if ("active".equals(driver.status) && driver.alternativeQueue
                            && !(driver.totalZoneRadiusKm < taxMeter.selectedCarKind.totalZoneRadiusKm)
                            ) {
                        if (driver.unavailable) {
                            // The alpha set here is replaced inside drawCircles; only the color
                            // matters: gray for unavailable drivers, dark red otherwise.
                            paint.setARGB(0, 160, 160, 160);
                        } else {
                            paint.setARGB(0, 128, 0, 0);
                        }
                        drawCircles(canvas, mapView, driver.serverLatitude, driver.serverLongitude, driver.totalZoneRadiusKm, driver.parkingZoneRadiusKm, false);
                    }
                }
            }

            // Own circles are drawn last, so they lie on top of other drivers' zones.
            paint.setARGB(0, 0, 128, 0);
            drawCircles(canvas, mapView, taxMeter.serverLatitude, taxMeter.serverLongitude,
                    taxMeter.selectedCarKind.totalZoneRadiusKm, taxMeter.selectedCarKind.parkingZoneRadiusKm, true);
        }
    }
}
