/*
 * Null-tolerant helper for setting the visibility of views that some layouts do not contain.
 */
package org.zalnevex.taxi.driver.utils;

import android.view.View;

public final class VisibilityUtils {

	/**
	 * Sets the visibility of a view that a layout may leave out; a missing (null) view is skipped.
	 */
	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
