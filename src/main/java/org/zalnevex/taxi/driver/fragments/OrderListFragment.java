/*
 * Lists the queue for the selected car kind. From registerReceivers until stop it keeps
 * trackerState.syncQueueCounts on, starts StateSyncCommand and posts refreshTask, and onTabsReady
 * then builds the adapter from the snapshot. Tapping a parking stores its id as selectedParkingId
 * and opens the available-orders screen. Tapping a driver hands the driver's userId to the map
 * screen. A car-kind change clears the snapshot and the adapter and asks for a new sync.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.adapters.ParkingAdapter;
import org.zalnevex.taxi.driver.adapters.ParkingDetailsAdapter;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.model.Driver;
import org.zalnevex.taxi.driver.model.ZoneSnapshot;

/**
 * Shows either the parkings or the drivers of one parking from driverState.queueSnapshot, and picks the
 * adapter type by whichever list is present.
 */
public class OrderListFragment extends BaseCarKindDetailsFragment {
    /**
     * Null until onTabsReady finds a list; the click handler and isLoading both test it for null.
     */
    protected BaseAdapter adapter;
    protected final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results of "local:ActivateCommand.Full" arrive here, and their EXTRA_ERROR goes
            // to handleError.
            handleError(intent.getStringExtra("EXTRA_ERROR"), false, true);
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.createView(inflater, container, savedInstanceState);

        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    if (adapter instanceof ParkingAdapter) {
                        // The row's item id is the parking id, narrowed to int.
                        driverState.selectedParkingId = (int) adapter.getItemId(position);
                        activity.showFragment(activity.availableOrdersFragment);
                    } else if (adapter instanceof ParkingDetailsAdapter) {
                        // The Driver cast holds because this branch is reached only for
                        // ParkingDetailsAdapter rows.
                        activity.mapFragment.selectedDriverId = ((Driver) adapter.getItem(position)).userId;
                        activity.showFragment(activity.mapFragment);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void stop() {
        // Cleared here and set true in registerReceivers, so the flag is on only while the
        // fragment is registered.
        CustomApplication.instance.trackerState.syncQueueCounts = false;
        broadcastManager.unregisterReceiver(errorReceiver);
        super.stop();
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();
        broadcastManager.registerReceiver(errorReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        CustomApplication.instance.trackerState.syncQueueCounts = true;
        // A sync is requested at once and refreshTask is posted on the application handler.
        StateSyncCommand.start(1);
        CustomApplication.instance.handler.post(refreshTask);
    }

    @Override
    protected boolean isLoading() {
        // While nothing is loaded and a StateSyncCommand is still queued, the screen counts as
        // loading unless the queue is active.
        return super.isLoading() || (!isQueueActive() && adapter == null && CommandQueue.containsPending(StateSyncCommand.class));
    }

    @Override
    protected void onCarKindChanged() {
        super.onCarKindChanged();
        // The old snapshot and list are dropped so rows of the previous car kind do not show
        // during the new sync. A null adapter also lets isLoading report loading while a
        // StateSyncCommand is pending.
        driverState.queueSnapshot = new ZoneSnapshot();
        itemsList.setAdapter(null);
        adapter = null;
        StateSyncCommand.start(1);
        CustomApplication.instance.handler.post(refreshTask);
    }

    @Override
    protected void onTabsReady() {
        // The list is rebuilt only when updateQueueState returns false.
        if (!updateQueueState()) {
            // Parkings are checked first, so they win when both lists are set. When both are null,
            // adapter keeps its previous value.
            if (driverState.queueSnapshot.parkings != null) {
                adapter = new ParkingAdapter(activity, driverState.queueSnapshot.parkings);
                itemsList.setAdapter(adapter);
            } else if (driverState.queueSnapshot.drivers != null) {
                adapter = new ParkingDetailsAdapter(activity, driverState.queueSnapshot.drivers);
                itemsList.setAdapter(adapter);
            }

            // The empty view replaces the list both when there is no adapter and when it has no
            // rows.
            if (adapter == null || adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                itemsList.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                itemsList.setVisibility(View.VISIBLE);
            }
        }
    }
}
