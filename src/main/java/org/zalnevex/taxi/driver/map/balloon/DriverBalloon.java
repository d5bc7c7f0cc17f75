/*
 * Balloon for a driver marker: the constructor looks up the layout's child views once, and bind
 * copies the marker's title, status snippet, company, car and photo into them each time the
 * balloon is shown.
 */
package org.zalnevex.taxi.driver.map.balloon;

import android.widget.ImageView;

import org.holoeverywhere.widget.TextView;
import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.map.overlay.DriverMarker;

public class DriverBalloon extends BalloonOverlay<DriverMarker> {

    protected TextView titleView;
    protected TextView companyView;
    protected TextView statusView;
    protected ImageView photoView;
    protected TextView carView;

    public DriverBalloon(MapView mapView) {
        super(mapView, R.layout.balloon_view_driver);
        titleView = (TextView) balloonView.findViewById(R.id.driver_title);
        statusView = (TextView) balloonView.findViewById(R.id.driver_status);
        companyView = (TextView) balloonView.findViewById(R.id.driver_company);
        carView = (TextView) balloonView.findViewById(R.id.driver_car);
        photoView = (ImageView) balloonView.findViewById(R.id.driver_image);
    }

    @Override
    public void bind(DriverMarker item) {
        titleView.setText(item.title);
        statusView.setText(item.snippet);
        companyView.setText(item.company);
        carView.setText(item.car);
        // A marker without its own icon gets the default driver picture, so a photo from an
        // earlier driver is never left in the reused view.
        if (item.icon != null) {
            photoView.setImageDrawable(item.icon);
        } else {
            photoView.setImageResource(R.drawable.tax_driver_default_icon);
        }
    }

}
