/*
 * Lists the reserved orders passed to setOrders, and tapping one hands both the whole list and the
 * chosen order to viewOrderFragment. createView attaches the adapter built by the last setOrders
 * call. While started, the fragment listens on ActivateCommand.Full: success redraws the list and
 * toggles the empty text, and an auth error goes to login. Both start and updateListVisibility
 * redirect away from the list. They go to login when the tax meter is not updated, and to home
 * when there is an active order.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.adapters.OrderAdapter;
import org.zalnevex.taxi.driver.model.ReservedOrder;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class OrdersListFragment extends BaseFragment {

    protected ViewGroup view;
    protected OrderAdapter adapter;
    /**
     * The same list object goes to the adapter and to ViewOrderFragment, which looks orders up by
     * id in it.
     */
    protected List<ReservedOrder> orders;
    protected ListView itemsList;
    protected TextView emptyText;
    protected Button backButton;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_orders_list, container,
                false);
        emptyText = (TextView) view.findViewById(R.id.empty);
        itemsList = (ListView) view.findViewById(R.id.items);
        backButton = (Button) view.findViewById(R.id.back);
        // Attaches whatever adapter setOrders last built; setOrders running after this line builds
        // a new adapter that this list does not use.
        itemsList.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                activity.viewOrderFragment.setOrderData(orders,
                        (ReservedOrder) adapter.getItem(position));
                activity.showFragment(activity.viewOrderFragment);
            }
        });
        return view;
    }

    /**
     * Builds a new adapter over the given list each time it is called.
     */
    public void setOrders(Context context, List<ReservedOrder> orders) {
        this.orders = orders;
        adapter = new OrderAdapter(context, orders);
    }

    /**
     * A null error means success and triggers a redraw; an auth error goes to login; any other
     * error is ignored.
     */
    protected void handleError(String error) {
        if (error == null) {
            // The redraw is skipped when setOrders has never run.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                updateListVisibility();
            }
        } else if (ApiClient.isAuthError(error)) {
            activity.showFragment(activity.loginFragment);
        }
    }

    protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            handleError(error);
        }
    };

    @Override
    public void start() {
        super.start();
        // The visibility check runs before the receiver is registered, so the screen reflects the
        // current data on entry.
        updateListVisibility();
        broadcastManager.registerReceiver(activateReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        // The login check comes first; only an updated tax meter with an active order leads to
        // home.
        if (!CustomApplication.instance.taxMeter.isUpdated) {
            activity.showFragment(activity.loginFragment);
        } else if (CustomApplication.instance.taxMeter.hasActiveOrder) {
            activity.showFragment(activity.homeFragment);
        }
    }

    @Override
    public void stop() {
        broadcastManager.unregisterReceiver(activateReceiver);
        super.stop();
    }

    /**
     * Returns false only after redirecting home. It returns true when it toggled the views, and
     * also when it skipped them because there is no adapter or activity.
     */
    protected boolean updateListVisibility() {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        if (taxMeter.isUpdated && taxMeter.hasActiveOrder) {
            activity.showFragment(activity.homeFragment);
            return false;
        } else if (adapter == null || getActivity() == null) {
            return true;
        }
        // With zero orders, only the empty text is shown; otherwise only the list is shown.
        if (adapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            itemsList.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            itemsList.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
