/*
 * Lists the drivers in the shared driverState.parkingDrivers list on top of the base car-kind
 * details view, and tapping a driver passes its userId to the map fragment and switches to it.
 * onStart sets loadPending, and registerReceivers consumes it, so each start triggers one
 * onCarKindChanged reload. That reload empties the list, starts a StateSyncCommand and posts
 * refreshTask. While its receivers are registered, the fragment keeps the tracker's
 * syncQueueDetails flag on and listens for ActivateCommand.Full errors; stop turns both off.
 * onTabsReady redraws the list and toggles the empty view unless updateQueueState returns true.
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

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.adapters.ParkingDetailsAdapter;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.StateSyncCommand;
import org.zalnevex.taxi.driver.model.Driver;

/**
 * Shows the drivers queued at the chosen parking. It reloads once each time the fragment becomes
 * visible.
 */
public class AvailableOrdersFragment extends BaseCarKindDetailsFragment {

    /**
     * Wraps driverState.parkingDrivers itself rather than a copy, so any change to that list needs
     * notifyDataSetChanged on this adapter.
     */
    protected ParkingDetailsAdapter driversAdapter;
    /**
     * Starts true, so the first registerReceivers call loads; onStart sets it back to true.
     */
    protected boolean loadPending = true;
    /**
     * Hands the ActivateCommand.Full error, which may be null, to the base handleError with the
     * flags false and true.
     */
    protected final BroadcastReceiver errorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            handleError(error, false, true);
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.createView(inflater, container, savedInstanceState);
        driversAdapter = new ParkingDetailsAdapter(activity, driverState.parkingDrivers);
        itemsList.setAdapter(driversAdapter);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The tapped row's Driver supplies the id, which is set before showFragment so the
                // map fragment can read it when it is shown.
                activity.mapFragment.selectedDriverId = ((Driver) driversAdapter
                        .getItem(position)).userId;
                activity.showFragment(activity.mapFragment);
            }
        });
        return rootView;
    }

    @Override
    public void stop() {
        // The flag is cleared before unregistering and before super.stop, mirroring
        // registerReceivers, which sets it after registering.
        CustomApplication.instance.trackerState.syncQueueDetails = false;
        broadcastManager.unregisterReceiver(errorReceiver);
        super.stop();
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();
        broadcastManager.registerReceiver(errorReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        CustomApplication.instance.trackerState.syncQueueDetails = true;
        // Clearing the flag before calling onCarKindChanged keeps the reload to one per start,
        // even if registerReceivers runs again before the next onStart.
        if (loadPending) {
            loadPending = false;
            onCarKindChanged();
        }
    }

    @Override
    protected boolean isLoading() {
        // Also counts as loading while the queue is inactive and empty and a
        // StateSyncCommand is still pending.
        return super.isLoading()
                || (!isQueueActive() && driversAdapter.getCount() == 0 && CommandQueue
                        .containsPending(StateSyncCommand.class));
    }

    @Override
    protected void onCarKindChanged() {
        super.onCarKindChanged();
        // The old car kind's drivers are dropped and the adapter is told at once, so the stale
        // rows disappear before the sync answers.
        driverState.parkingDrivers.clear();
        driversAdapter.notifyDataSetChanged();
        StateSyncCommand.start(1);
        // refreshTask is posted to the application handler rather than run inline, so it runs
        // after this call returns.
        CustomApplication.instance.handler.post(refreshTask);
    }

    @Override
    protected void onTabsReady() {
        // When updateQueueState returns true, the list and empty view are left as they are.
        if (updateQueueState()) {
            return;
        }
        driversAdapter.notifyDataSetChanged();
        // With zero drivers, only the empty view is shown; otherwise only the list is shown.
        if (driversAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            itemsList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            itemsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-arms the reload that the next registerReceivers call will perform.
        loadPending = true;
    }
}
