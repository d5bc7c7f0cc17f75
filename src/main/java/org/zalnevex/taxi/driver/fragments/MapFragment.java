/*
 * Map screen that shows other drivers and counts all, free and busy ones; tapping a count's
 * container filters the map to that status. A MapController wraps the map view and is resumed in
 * start and paused in stop. The shared syncDriversOnMap flag is set when receivers are registered
 * and cleared in stop. Once the tabs are ready, driversOnMap is counted by status, the counters
 * are filled and the map is redrawn through applyFilter. A car-kind change empties that list and
 * starts a state sync.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.map.MapController;
import org.zalnevex.taxi.driver.model.DriverStatus;

public class MapFragment extends TabbedFragment {
	protected ViewGroup root;
	protected Button backButton;
	protected MapController mapHelper;
	protected TextView onlineCountText;
	protected TextView freeCountText;
	protected TextView busyCountText;
	protected ViewGroup onlineContainer;
	protected ViewGroup freeContainer;
	protected ViewGroup busyContainer;
	/**
	 * Status passed to showDrivers: null for all drivers, "active" for free ones, "busy" for busy
	 * ones.
	 */
	protected String statusFilter;
	/**
	 * Driver to select on the next applyFilter, where 0 means none; MenuMapFragment sets it to 0
	 * before showing this screen.
	 */
	public int selectedDriverId;

	/* Broadcast receivers */

	protected final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every activate result goes to handleError, with or without an error string.
			String error = intent.getStringExtra("EXTRA_ERROR");
			handleError(error, false, true);
		}
	};

	/* Fragment lifecycle */

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);

		backButton = (Button) root.findViewById(R.id.back);
		mapHelper = new MapController(activity, (MapView) root.findViewById(R.id.map), false);
		onlineCountText = (TextView) root.findViewById(R.id.map_driver_statistic_online_count);
		freeCountText = (TextView) root.findViewById(R.id.map_driver_statistic_free_count);
		busyCountText = (TextView) root.findViewById(R.id.map_driver_statistic_busy_count);
		onlineContainer = (ViewGroup) root.findViewById(R.id.map_driver_statistic_online_container);
		freeContainer  = (ViewGroup) root.findViewById(R.id.map_driver_statistic_free_container);
		busyContainer = (ViewGroup) root.findViewById(R.id.map_driver_statistic_busy_container);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		onlineContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapFragment.this.statusFilter = null;
				applyFilter();
			}
		});
		freeContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapFragment.this.statusFilter = "active";
				applyFilter();
			}
		});
		busyContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapFragment.this.statusFilter = "busy";
				applyFilter();
			}
		});

		// Each newly created view starts unfiltered, showing all drivers.
		statusFilter = null;

		return root;
	}

	@Override
	public void start() {
		super.start();
		mapHelper.resume();
	}

	@Override
	public void stop() {
		// Cleared on stop, so the flag is true only between receiver registration and stop.
		CustomApplication.instance.trackerState.syncDriversOnMap = false;
		broadcastManager.unregisterReceiver(errorReceiver);
		mapHelper.pause();

		super.stop();
	}

	@Override
	protected void registerReceivers() {
		super.registerReceivers();
		broadcastManager.registerReceiver(errorReceiver, new IntentFilter("local:ActivateCommand.Full"));
		CustomApplication.instance.trackerState.syncDriversOnMap = true;
	}

	protected void applyFilter() {
		try {
			// The selection is passed to the map once and then reset to 0, so later filter taps do
			// not apply it again.
			if (selectedDriverId != 0) {
				mapHelper.setSelectedDriverId(selectedDriverId);
				selectedDriverId = 0;
			}
			mapHelper.showDrivers(statusFilter);
		}
		catch (Exception e) {
			DriverUtils.logError(e);
		}
	}

	@Override
	protected void onCarKindChanged() {
		// Drivers of the previous car kind are cleared before StateSyncCommand.start(1) is issued.
		driverState.driversOnMap.clear();
		StateSyncCommand.start(1);
	}

	@Override
	protected void onTabsReady() {
		// Drivers whose status is neither "active" nor "busy" count only in the online total. For
		// example, 5 drivers with 2 active, 2 busy and 1 other show 5, 2 and 2.
		int freeCount = 0;
		int busyCount = 0;
		for (DriverStatus driver : driverState.driversOnMap) {
			if ("active".equals(driver.status)) {
				freeCount += 1;
			}
			else if ("busy".equals(driver.status)) {
				busyCount += 1;
			}
		}
		onlineCountText.setText(String.valueOf(driverState.driversOnMap.size()));
		freeCountText.setText(String.valueOf(freeCount));
		busyCountText.setText(String.valueOf(busyCount));
		applyFilter();
	}

	@Override
	public boolean rebuildsOnRotation() {
		return false;
	}
}
