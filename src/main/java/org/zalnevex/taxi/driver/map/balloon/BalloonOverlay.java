/*
 * Shows one inflated view as a balloon pinned to a map position. show binds an item through the
 * subclass's bind and then adds the view to the MapView, anchored at a GeoPoint; hide removes it
 * again. The visible flag keeps the view from being added twice or removed when it is absent. The
 * touched flag records that a touch landed on the balloon until a caller clears it.
 */
package org.zalnevex.taxi.driver.map.balloon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public abstract class BalloonOverlay<T extends OverlayItem> {

    protected MapView mapView;
    protected View balloonView;
    protected boolean visible;
    protected boolean touched;

    public BalloonOverlay(final MapView mapView, int layoutId) {
        this.mapView = mapView;
        visible = false;
        ViewGroup parent = (ViewGroup) mapView.getParent();
        // Inflated against the map's parent only so its layout params resolve; it is not attached
        // here, because show adds it to the map itself.
        balloonView = ((LayoutInflater) mapView.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent,
                false);
        // Every touch is consumed so it never reaches the map underneath. Only ACTION_DOWN marks
        // the balloon as touched, and the flag stays set until clearTouched or hide.
        balloonView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touched = true;
                        break;
                }
                return true;
            }

        });
    }

    public void hide() {
        if (visible) {
            visible = false;
            touched = false;
            mapView.removeView(balloonView);
            onHidden();
        }
    }

    // Called after the balloon has been removed from the map.
    public void onHidden() {

    }

    public abstract void bind(T item);

    public void show(T item, GeoPoint geoPosition, int offsetX, int offsetY) {
        // The same view instance is reused, and Android will not add a view that already has a
        // parent, so it is removed first. That also fires onHidden when one balloon replaces
        // another.
        hide();
        bind(item);
        MapView.LayoutParams mapLp = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, geoPosition,
                MapView.LayoutParams.BOTTOM_CENTER, offsetX,
                offsetY);
        mapView.addView(balloonView, mapLp);
        visible = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void clearTouched() {
        touched = false;
    }

    public boolean isTouched() {
        return touched;
    }

}
