/*
 * Shows past orders taken from taxMeter.historyEntries. createView gives the adapter a copy of
 * that list, and downloadReceiver, registered in start for OrdersHistoryCommand broadcasts, copies
 * it again after each successful download. The receiver also sets end-of-list from the broadcast
 * and toggles the empty text. A tapped row's OrderSummary goes to orderDetailsFragment.setOrder
 * before that fragment is shown, because that fragment reads the order when it builds its view.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.adapters.OrdersHistoryAdapter;
import org.zalnevex.taxi.driver.model.OrderSummary;

/**
 * List of past orders: a copy of the shared historyEntries list, taken when the history download
 * reports back (a page may land while no receiver is registered, and the list must not see it unnotified).
 */
public class OrdersHistoryFragment extends BaseFragment {

    protected ViewGroup view;
    protected ListView ordersList;
    protected TextView emptyText;
    protected OrdersHistoryAdapter ordersAdapter;

    protected BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null) {
                // The requested flag is cleared only on success. After an error it stays set.
                CustomApplication.instance.taxMeter.ordersHistoryRequested = false;
                // A missing extra counts as false, so the list is not marked finished.
                boolean isFinishDownloading = intent.getBooleanExtra("EXTRA_IS_FINISH_DOWNLOADING", false);
                // A new copy is built on every success, so later changes to historyEntries reach
                // the adapter only through this receiver.
                ordersAdapter.setOrders(new ArrayList<>(CustomApplication.instance.taxMeter.historyEntries));
                ordersAdapter.setEndReached(isFinishDownloading);
                ordersAdapter.notifyDataSetChanged();
                updateEmptyState();
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_orders_history, container, false);

        ordersList = (ListView) view.findViewById(R.id.orders);
        emptyText = (TextView) view.findViewById(R.id.empty);

        ordersAdapter = new OrdersHistoryAdapter(activity);
        // The first copy is made here, but end-of-list is not set and updateEmptyState is not
        // called. Visibility therefore stays as the layout set it until the first successful
        // broadcast.
        ordersAdapter.setOrders(new ArrayList<>(CustomApplication.instance.taxMeter.historyEntries));
        ordersList.setAdapter(ordersAdapter);

        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order is set before showFragment because OrderDetailsFragment reads it in
                // createView.
                activity.orderDetailsFragment.setOrder((OrderSummary) ordersAdapter.getItem(position));
                activity.showFragment(activity.orderDetailsFragment);
            }
        });

        return view;
    }

    @Override
    public void start() {
        super.start();
        broadcastManager.registerReceiver(downloadReceiver,
                new IntentFilter("local:OrdersHistoryCommand"));
    }

    @Override
    public void stop() {
        // Unregistered before super.stop, in the reverse of start's order.
        broadcastManager.unregisterReceiver(downloadReceiver);
        super.stop();
    }

    protected void updateEmptyState() {
        // Skips the toggle while the fragment is detached from an activity.
        if (getActivity() != null) {
            // With zero orders, only the empty text is shown; otherwise only the list is shown.
            if (ordersAdapter.getCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                ordersList.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                ordersList.setVisibility(View.VISIBLE);
            }
        }
    }
}
