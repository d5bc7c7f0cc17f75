package org.zalnevex.taxi.driver.map.overlay;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;

/**
 * Location overlay that starts following again after a delay, unless the guard forbids it.
 */
public class FollowLocationOverlay extends org.osmdroid.views.a.a.d {

    public static interface FollowGuard {
        boolean canFollow();
    }

    /**
     * Created with the looper of the thread that builds the overlay; the delayed runnables run
     * there.
     */
    protected final Handler handler = new Handler();
    protected org.osmdroid.e.c pendingCenter = null;
    protected boolean followBearing = false;
    protected FollowGuard guard = null;

    public FollowLocationOverlay(Context context, org.osmdroid.views.a.a.c myLocationProvider, MapView mapView, boolean followBearing, FollowGuard guard) {
        super(context, myLocationProvider, mapView);
        this.followBearing = followBearing;
        this.guard = guard;
    }

    @Override
    public void a(Location location, org.osmdroid.views.a.a.c source) {
        super.a(location, source);
        if (location != null) {
            // A point requested before any fix was known is used once the first fix arrives.
            if (pendingCenter != null) {
                animateTo(pendingCenter);
            }
            if (h() && followBearing) {
                if (CustomApplication.instance.taxMeter.lastLocation != null) {
                    g.setMapOrientation(-(float) CustomApplication.instance.taxMeter.lastSpeedValue);
                } else if (location.hasBearing()) {
                    g.setMapOrientation(-location.getBearing());
                } else {
                    g.setMapOrientation(0);
                }
            }
        }
    }

    public void animateTo(org.osmdroid.e.c point) {
        org.osmdroid.e.c center = b();
        if (center == null) {
            // No own position yet; it is kept until the next non-null location.
            pendingCenter = point;

        } else {
            // zoom to a span that fits both the own position and the given point
            org.osmdroid.e.c offset = new org.osmdroid.e.c(Math.abs(point.c() - center.c()) * 2,
                    Math.abs(point.d() - center.d()) * 2);

            g();
            g.getController().b(offset.a(), offset.b());
            pendingCenter = null;
            if (guard == null || guard.canFollow()) {
                // The earlier post is removed first so only the latest delay counts: 10 s here, 5
                // s after a touch.
                handler.removeCallbacks(resumeRunnable);
                handler.postDelayed(resumeRunnable, 10000);
            }
        }
    }

    @Override
    protected void a(org.osmdroid.views.b.a_2 canvas, MapView mapView, Location lastFix) {
        if (CustomApplication.instance.taxMeter.lastLocation != null) {
            lastFix.setBearing((float) CustomApplication.instance.taxMeter.lastSpeedValue);
        }
        super.a(canvas, mapView, lastFix);
    }

    private final Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!h() && (guard == null || guard.canFollow())) {
                f();
            }
        }
    };

    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        if (!h() && (guard == null || guard.canFollow())) {
            handler.removeCallbacks(resumeRunnable);
            handler.postDelayed(resumeRunnable, 5000);
        }
        return super.a(event, mapView);
    }

    @Override
    public boolean c(MotionEvent event, MapView mapView) {
        if (!h()
                && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && (guard == null || guard.canFollow())) {
            handler.removeCallbacks(resumeRunnable);
            handler.postDelayed(resumeRunnable, 5000);
        }
        return super.c(event, mapView);
    }

    public void restoreFollow() {
        if (guard == null || guard.canFollow()) {
            f();
        }
        b(a());
    }

    public void stopFollow() {
        // Cancels a pending restart so a paused map does not start following again.
        handler.removeCallbacks(resumeRunnable);
        g();
        j();
    }
}
