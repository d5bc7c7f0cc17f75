/*
 * An icon overlay whose items can be selected, showing a balloon above the selected item and
 * drawing that item on top of the rest. Tapping an item selects it and moves the map there. A
 * single tap on empty map closes an open balloon unless the balloon itself was touched. Selection
 * state and the balloon's visibility work together: an item counts as selected only while the
 * balloon is visible.
 */
package org.zalnevex.taxi.driver.map.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.zalnevex.taxi.driver.map.balloon.BalloonOverlay;

public class SelectableOverlay<T extends OverlayItem> extends org.osmdroid.views.overlay.ItemizedIconOverlay<T> {

    protected BalloonOverlay<T> bubble;
    protected MapView mapView;
    protected T selected;
    /**
     * Set by the item tap listener during super.onSingleTapConfirmed, so the tap handler can tell
     * whether an item was hit.
     */
    protected boolean tapped;

    private final Point scratchPoint = new Point();

    public SelectableOverlay(Context context, MapView mapView, BalloonOverlay<T> bubble, List<T> items) {
        super(context, items, null);
        // The listener is assigned after the super call because it refers to this instance's
        // select.
        this.mOnItemGestureListener = new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<T>() {

            @Override
            public boolean onItemSingleTapUp(final int index, final T item) {
                tapped = true;
                select(item, true);
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final T item) {
                return false;
            }
        };

        this.mapView = mapView;
        this.bubble = bubble;
        this.selected = null;
    }

    /**
     * With a null item the field is cleared and the balloon is left as it is. A missing marker
     * drawable counts as 0 by 0.
     */
    public synchronized void select(T item, boolean moveMap) {
        selected = item;

        if (selected != null) {
            int markerWidth = 0;
            int markerHeight = 0;
            Drawable marker = item.getMarker(0);
            if (marker != null) {
                markerWidth = marker.getIntrinsicWidth();
                markerHeight = marker.getIntrinsicHeight();
            }

            // place the balloon at the top of the marker, relative to the marker's own hotspot
            Point markerOffset = anchorOffset(item.getMarkerHotspot(), markerWidth, markerHeight);
            Point balloonOffset = anchorOffset(OverlayItem.HotspotPlace.TOP_CENTER, markerWidth, markerHeight);
            // The balloon offset is the marker's top center measured from its hotspot. For
            // example, for a 40 by 60 marker with a BOTTOM_CENTER hotspot, this is (20,-60) minus
            // (20,0), which is (0,-60), so the balloon sits 60 pixels above the point.
            balloonOffset.offset(-markerOffset.x, -markerOffset.y);

            bubble.show(item, item.getPoint(), balloonOffset.x, balloonOffset.y);

            if (moveMap) {
                mapView.getController().animateTo(item.getPoint());
            }
        }
    }

    public synchronized void deselect() {
        bubble.hide();
        selected = null;
    }

    /**
     * Returns null while the balloon is hidden, even if the field still holds an item.
     */
    public synchronized T getSelected() {
        return bubble.isVisible() ? selected : null;
    }

    /**
     * Offset of the anchor from the marker's lower-left corner, with y negative upward; a null
     * anchor is treated as BOTTOM_CENTER, and NONE matches the lower-left corner.
     */
    public static Point anchorOffset(OverlayItem.HotspotPlace anchor, int markerWidth, int markerHeight) {
        Point anchorOffset = new Point();

        if (anchor == null) {
            anchor = OverlayItem.HotspotPlace.BOTTOM_CENTER;
        }

        switch (anchor) {
            case NONE:
                anchorOffset.set(0, 0);
                break;

            case BOTTOM_CENTER:
                anchorOffset.set(markerWidth / 2, 0);
                break;

            case CENTER:
                anchorOffset.set(markerWidth / 2, -markerHeight / 2);
                break;

            case LEFT_CENTER:
                anchorOffset.set(0, -markerHeight / 2);
                break;

            case LOWER_LEFT_CORNER:
                anchorOffset.set(0, 0);
                break;

            case LOWER_RIGHT_CORNER:
                anchorOffset.set(markerWidth, 0);
                break;

            case RIGHT_CENTER:
                anchorOffset.set(markerWidth, -markerHeight / 2);
                break;

            case TOP_CENTER:
                anchorOffset.set(markerWidth / 2, -markerHeight);
                break;

            case UPPER_LEFT_CORNER:
                anchorOffset.set(0, -markerHeight);
                break;

            case UPPER_RIGHT_CORNER:
                anchorOffset.set(markerWidth, -markerHeight);
                break;

            default:
                break;
        }

        return anchorOffset;
    }

    @Override
    public synchronized void drawSafe(final org.osmdroid.views.safecanvas.ISafeCanvas canvas, final MapView mapView, final boolean shadow) {
        // Nothing is drawn in the shadow pass.
        if (shadow) {
            return;
        }

        // Items other than the selected one are drawn from last to first, so earlier list entries
        // end up above later ones; the shared scratch point is why this method is synchronized.
        final MapView.Projection pj = mapView.getProjection();

        // draw the selected item last so it stays on top
        for (int i = mItemList.size() - 1; i >= 0; i--) {
            final T item = getItem(i);
            if (item == selected) {
                continue;
            }

            pj.toMapPixels(item.getPoint(), scratchPoint);
            onDrawItem(canvas, item, scratchPoint, mapView.getMapOrientation());
        }

        if (selected != null) {
            pj.toMapPixels(selected.getPoint(), scratchPoint);
            onDrawItem(canvas, selected, scratchPoint, mapView.getMapOrientation());
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // Cleared before the base class dispatches the tap, so a true value afterwards means an
        // item listener ran.
        tapped = false;
        boolean handled = super.onSingleTapConfirmed(event, mapView);

        // A tap that hit no item and not the balloon closes it and returns false, so other
        // overlays still receive the tap.
        if (!tapped && bubble.isVisible() && !bubble.isTouched()) {
            deselect();
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onDown(MotionEvent event, MapView map) {
        // Clears the balloon's touched flag at the start of each gesture; returns false so the
        // gesture is never consumed here.
        if (bubble.isVisible()) {
            bubble.clearTouched();
        }
        return false;
    }
}
