/*
 * Robolectric shadow that turns the three zoom-button calls into no-ops, so views using
 * ZoomButtonsController can be built in tests.
 */
package org.zalnevex.taxi.driver;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow skips the constructor that builds the zoom buttons, while the map (osmdroid
 * MapView) still enables and shows them: here those calls do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow extends ShadowZoomButtonsController {
	/**
	 * Only these three methods are replaced; every other method comes from
	 * ShadowZoomButtonsController.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
