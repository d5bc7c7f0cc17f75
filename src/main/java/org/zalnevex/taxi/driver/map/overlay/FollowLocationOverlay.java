/*
 * Extends osmdroid's my-location overlay to follow the own position, rotate the map to the
 * heading, zoom to fit a target point, and resume following on a timer after the user moves the
 * map. A FollowGuard decides whether following may run; every place that would enable it asks the
 * guard first. A single handler runnable does the delayed resume, and each scheduling cancels the
 * previous one so only one resume is pending.
 */
package org.zalnevex.taxi.driver.map.overlay;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;

public class FollowLocationOverlay extends org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay {

    /**
     * Returns false while following must stay off; a null guard means following is always allowed.
     */
    public static interface FollowGuard {
        boolean canFollow();
    }

    protected final Handler handler = new Handler();
    /**
     * Target saved by animateTo when no own fix exists yet; it is applied on the next non-null
     * fix.
     */
    protected org.osmdroid.util.GeoPoint pendingCenter = null;
    /**
     * When true, each fix also rotates the map so the heading points up.
     */
    protected boolean followBearing = false;
    protected FollowGuard guard = null;

    public FollowLocationOverlay(Context context, org.osmdroid.views.overlay.mylocation.IMyLocationProvider myLocationProvider, MapView mapView, boolean followBearing, FollowGuard guard) {
        super(context, myLocationProvider, mapView);
        this.followBearing = followBearing;
        this.guard = guard;
    }

    @Override
    public void onLocationChanged(Location location, org.osmdroid.views.overlay.mylocation.IMyLocationProvider source) {
        // Following is switched off before the base class handles the fix whenever the guard
        // refuses.
        if (guard != null && !guard.canFollow()) {
            disableFollowLocation();
        }
        super.onLocationChanged(location, source);
        if (location != null) {
            if (pendingCenter != null) {
                animateTo(pendingCenter);
            }
            // The heading is taken from the tax meter whenever it has a location, otherwise from
            // the fix, otherwise north-up. It is negated so the heading points to the top of the
            // screen.
            if (isFollowLocationEnabled() && followBearing) {
                if (CustomApplication.instance.taxMeter.lastLocation != null) {
                    mMapView.setMapOrientation(-(float) CustomApplication.instance.taxMeter.bearing);
                } else if (location.hasBearing()) {
                    mMapView.setMapOrientation(-location.getBearing());
                } else {
                    mMapView.setMapOrientation(0);
                }
            }
        }
    }

    /**
     * Zooms so the own position and the given point both fit. For example, own latitude 53.00 and
     * target 53.01 give a span of 0.02 degrees, since the target is 0.01 from the own position on
     * one side. Only the zoom changes here, and following is paused for 10 seconds.
     */
    public void animateTo(org.osmdroid.util.GeoPoint point) {
        org.osmdroid.util.GeoPoint center = getMyLocation();
        if (center == null) {
            pendingCenter = point;

        } else {
            // zoom to a span that fits both the own position and the given point
            org.osmdroid.util.GeoPoint span = new org.osmdroid.util.GeoPoint(Math.abs(point.getLatitude() - center.getLatitude()) * 2,
                    Math.abs(point.getLongitude() - center.getLongitude()) * 2);

            disableFollowLocation();
            mMapView.getController().zoomToSpan(span.getLatitudeE6(), span.getLongitudeE6());
            pendingCenter = null;
            if (guard == null || guard.canFollow()) {
                handler.removeCallbacks(resumeRunnable);
                handler.postDelayed(resumeRunnable, 10000);
            }
        }
    }

    @Override
    protected void drawMyLocation(org.osmdroid.views.safecanvas.ISafeCanvas canvas, MapView mapView, Location lastFix) {
        // Replaces the fix's bearing with the tax meter's, so the arrow matches the map rotation
        // chosen in onLocationChanged.
        if (CustomApplication.instance.taxMeter.lastLocation != null) {
            lastFix.setBearing((float) CustomApplication.instance.taxMeter.bearing);
        }
        super.drawMyLocation(canvas, mapView, lastFix);
    }

    /**
     * Checks the guard again when it runs, since a balloon may have opened during the delay.
     */
    private final Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFollowLocationEnabled() && (guard == null || guard.canFollow())) {
                enableFollowLocation();
            }
        }
    };

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // A tap on the map while following is off restarts the 5-second countdown to resume
        // following.
        if (!isFollowLocationEnabled() && (guard == null || guard.canFollow())) {
            handler.removeCallbacks(resumeRunnable);
            handler.postDelayed(resumeRunnable, 5000);
        }
        return super.onSingleTapConfirmed(event, mapView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // When a touch gesture ends, the 5-second countdown restarts, so following resumes 5
        // seconds after the last gesture.
        if (!isFollowLocationEnabled()
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && (guard == null || guard.canFollow())) {
            handler.removeCallbacks(resumeRunnable);
            handler.postDelayed(resumeRunnable, 5000);
        }
        return super.onTouchEvent(event, mapView);
    }

    /**
     * Location updates are always turned back on; following only if the guard allows it.
     */
    public void restoreFollow() {
        if (guard == null || guard.canFollow()) {
            enableFollowLocation();
        }
        enableMyLocation(getMyLocationProvider());
    }

    /**
     * The pending resume is cancelled first so it cannot re-enable following after a pause.
     */
    public void stopFollow() {
        handler.removeCallbacks(resumeRunnable);
        disableFollowLocation();
        disableMyLocation();
    }
}
