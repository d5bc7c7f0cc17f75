/*
 * Second menu page with two buttons: one opens the order queue list and one opens the map with no
 * driver preselected. The queue button is enabled only once the shared driver state has synced.
 */
package org.zalnevex.taxi.driver.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.R;

public class MenuMapFragment extends MenuBaseFragment {
	protected Button mapButton;
	protected Button queueButton;

	/* Fragment lifecycle */

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu_map, container, false);

		queueButton = (Button) rootView.findViewById(R.id.queue);
		mapButton = (Button) rootView.findViewById(R.id.map);

		queueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(activity.orderListFragment);
			}
		});
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With selectedDriverId at 0, MapFragment.applyFilter skips selecting a driver.
				activity.mapFragment.selectedDriverId = 0;
				activity.showFragment(activity.mapFragment);
			}
		});

		return rootView;
	}

	@Override
	protected void updateViews() {
		// Runs on start and after each error-free activate result.
		queueButton.setEnabled(driverState.isUpdated);
	}
}
