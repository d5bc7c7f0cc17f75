/*
 * Base screen for a chosen car kind. It shows a progress area until the car kinds have arrived.
 * When the selected kind uses the alternative queue, it shows a map of active drivers and the time
 * passed in the queue. It builds on TabbedFragment: registerReceivers, called from start, resumes
 * the map, listens for full activate broadcasts and sets the shared syncDriversOnMap flag, and
 * stop reverses each of these before delegating up. Every queue broadcast runs updateQueueState,
 * which first runs updateLoadingState and only touches the map once loading is over; both return
 * true while something other than the plain list owns the screen.
 */
package org.zalnevex.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.osmdroid.views.MapView;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.map.MapController;

public abstract class BaseCarKindDetailsFragment extends TabbedFragment
{
    protected ViewGroup rootView;
    protected ViewGroup progressContainer;
    protected ProgressBar progressBar;
    protected TextView emptyView;
    protected ListView itemsList;
    protected ViewGroup mapContainer;
    protected TextView timePassedView;
    protected Button backButton;
    protected MapController mapController;
    protected String timePassedFormat;
    /**
     * Listens on the same action as TabbedFragment's activateReceiver, so one full activate
     * broadcast both rebuilds the tabs and re-evaluates the queue view.
     */
    protected final BroadcastReceiver queueReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateQueueState();
        }
    };
    protected final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            updateLoadingState();
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base_car_kind_details, container, false);
        this.progressContainer = (ViewGroup) this.rootView.findViewById(R.id.progressWrap);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress);
        this.emptyView = (TextView) this.rootView.findViewById(R.id.empty);
        this.itemsList = (ListView) this.rootView.findViewById(R.id.items);
        this.mapContainer = (ViewGroup) this.rootView.findViewById(R.id.map_wrap);
        this.timePassedView = (TextView) this.rootView.findViewById(R.id.time_passed);
        this.backButton = (Button) this.rootView.findViewById(R.id.back);
        this.mapController = new MapController(this.activity, (MapView) this.rootView.findViewById(R.id.map), false, true);

        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BaseCarKindDetailsFragment.this.activity.onBackPressed();
            }
        });

        return this.rootView;
    }

    @Override
    protected void onCarKindChanged()
    {
        // Keeps the shared tracker flag equal to isQueueActive, so driver syncing for the map is
        // requested only for a kind with an alternative queue.
        CustomApplication.instance.trackerState.syncDriversOnMap = isQueueActive();
    }

    @Override
    public void stop()
    {
        // Cleared whatever kind is selected; registerReceivers sets it again from isQueueActive on
        // the next start.
        CustomApplication.instance.trackerState.syncDriversOnMap = false;
        this.broadcastManager.unregisterReceiver(this.queueReceiver);
        this.mapController.pause();
        super.stop();
    }

    @Override
    protected void registerReceivers()
    {
        super.registerReceivers();
        // The map is resumed here and paused in stop, keeping the two calls paired across each
        // start and stop.
        this.mapController.resume();
        this.broadcastManager.registerReceiver(this.queueReceiver, new IntentFilter("local:ActivateCommand.Full"));
        CustomApplication.instance.trackerState.syncDriversOnMap = isQueueActive();
    }

    protected boolean updateLoadingState()
    {
        boolean loading = false;
        // While loading, only the progress area is visible and the list, empty text and map are
        // all hidden. Otherwise only the progress area is hidden, and the other views are left for
        // the caller to set.
        if (isLoading())
        {
            this.progressContainer.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            this.itemsList.setVisibility(View.GONE);
            this.mapContainer.setVisibility(View.GONE);
            loading = true;
        }
        else
        {
            this.progressContainer.setVisibility(View.GONE);
        }
        return loading;
    }

    protected boolean updateQueueState()
    {
        boolean loading = updateLoadingState();
        // When not loading, the return value becomes isQueueActive, so true means the map now owns
        // the screen. On false only the map is hidden, and the list or empty view are left to
        // subclasses.
        if (!loading)
        {
            loading = isQueueActive();
            if (!loading)
            {
                this.mapContainer.setVisibility(View.GONE);
            }
            else
            {
                this.emptyView.setVisibility(View.GONE);
                this.itemsList.setVisibility(View.GONE);
                this.mapContainer.setVisibility(View.VISIBLE);
                // A negative elapsed time shows as ---, so -1 gives the format filled with ---,
                // while 0 or more goes through DriverUtils.formatDuration.
                this.timePassedView.setText(String.format(this.timePassedFormat, this.driverState.alternativeTimePassedSec >= 0 ?
                        DriverUtils.formatDuration(this.driverState.alternativeTimePassedSec) : "---"));
                this.mapController.showDrivers("active");
                this.mapController.refresh();
            }
        }
        return loading;
    }

    protected boolean isQueueActive()
    {
        // False when no kind is selected, as when the received kind list is empty.
        return this.driverState.selectedCarKind != null && this.driverState.selectedCarKind.alternativeQueue;
    }

    protected boolean isLoading()
    {
        // Loading lasts until the driver state reports car kinds received; an empty list that was
        // received still counts as loaded.
        return !this.driverState.carKindsReceived;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, before the view exists, because updateQueueState formats the elapsed
        // time with it.
        this.timePassedFormat = this.activity.getString(R.string.queue_time_passed);
    }
}
