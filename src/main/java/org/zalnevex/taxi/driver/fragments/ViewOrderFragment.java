/*
 * Shows one reserved order, stored by setOrderData, through an OrderInfoPanel and lets the driver
 * accept it with TakeOrderCommand or cancel it with CancelOrderCommand. Each button shows a
 * progress dialog first. handleCancelResult dismisses it when either an AssignDriverCommand or a
 * CancelOrderCommand broadcast arrives, then goes home if an active order now exists and back
 * otherwise. Successful ActivateCommand.Full broadcasts re-run refreshOrder. It redirects to login
 * or home, or re-reads the order from the list by id and leaves if it is gone, or chooses which
 * button to show. start registers the receivers and restores the progress dialog when a command is
 * still pending.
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

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.commands.CancelOrderCommand;
import org.zalnevex.taxi.driver.commands.CommandQueue;
import org.zalnevex.taxi.driver.commands.TakeOrderCommand;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.ReservedOrder;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.network.OrderInfoPanel;
import org.zalnevex.taxi.driver.net.ApiClient;

public class ViewOrderFragment extends BaseFragment {

    protected ViewGroup view;
    protected OrderInfoPanel orderInfoPanel;
    protected Button backButton;
    protected Button acceptButton;
    protected Button cancelButton;
    /**
     * The list the order came from; refreshOrder searches it by id to pick up the current copy.
     */
    protected List<ReservedOrder> orders;
    /**
     * Replaced by the list's copy on every refreshOrder call that finds a match.
     */
    protected ReservedOrder order;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_view_order, container,
                false);
        orderInfoPanel = new OrderInfoPanel(activity.getResources(), view);
        backButton = (Button) view.findViewById(R.id.back);
        acceptButton = (Button) view.findViewById(R.id.accept);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        // The send-message control in this layout is always hidden here.
        view.findViewById(R.id.send_message).setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
                // Accepting requires both an updated tax meter and being on shift; otherwise only
                // a toast appears.
                if (!taxMeter.isUpdated || !taxMeter.onShift) {
                    DriverUtils.showToastIfInForeground(R.string.view_order_must_be_on_shift);
                    return;
                }
                // The command is sent only when there is an order and showProgress returns true.
                if (order == null || !showProgress(R.string.view_order_assigning)) {
                    return;
                }
                TakeOrderCommand.take(order.id);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same guard as accept, without the shift check.
                if (order == null || !showProgress(R.string.view_order_cancelling)) {
                    return;
                }
                CancelOrderCommand.cancel(order.id);
            }
        });
        return view;
    }

    /**
     * A null error means success and triggers refreshOrder; an auth error goes to login; any other
     * error is ignored.
     */
    protected void handleError(String error) {
        if (error == null) {
            refreshOrder();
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

    /**
     * The assign result shares handleCancelResult with the cancel result, so taking and cancelling
     * end the same way.
     */
    protected final BroadcastReceiver assignReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            handleCancelResult(error);
        }
    };

    protected final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("EXTRA_ERROR");
            handleCancelResult(error);
        }
    };

    /**
     * Only stores the list and the order; nothing is redrawn until refreshOrder runs, from start
     * or from a broadcast.
     */
    public void setOrderData(List<ReservedOrder> orders, ReservedOrder order) {
        this.orders = orders;
        this.order = order;
    }

    @Override
    public void start() {
        super.start();
        broadcastManager.registerReceiver(activateReceiver,
                new IntentFilter("local:ActivateCommand.Full"));
        broadcastManager.registerReceiver(assignReceiver,
                new IntentFilter("local:AssignDriverCommand"));
        broadcastManager.registerReceiver(cancelReceiver,
                new IntentFilter("local:CancelOrderCommand"));
        // Progress is restored only when refreshOrder kept the user on this screen. The take
        // command is checked first, so if both commands are pending the assigning message is
        // shown.
        if (refreshOrder()) {
            if (CommandQueue.containsPending(TakeOrderCommand.class)) {
                showProgress(R.string.view_order_assigning);
            } else if (CommandQueue.containsPending(CancelOrderCommand.class)) {
                showProgress(R.string.view_order_cancelling);
            }
        }
    }

    protected void handleCancelResult(String error) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // The dialog is dismissed before any navigation, whatever the outcome. A non-auth error
        // leaves the user on this screen with no dialog.
        dismissProgress();
        if (error == null) {
            if (taxMeter.isUpdated && taxMeter.hasActiveOrder) {
                activity.showFragment(activity.homeFragment);
            } else {
                activity.onBackPressed();
            }
        } else if (ApiClient.isAuthError(error)) {
            activity.showFragment(activity.loginFragment);
        }
    }

    @Override
    public void stop() {
        broadcastManager.unregisterReceiver(activateReceiver);
        broadcastManager.unregisterReceiver(assignReceiver);
        broadcastManager.unregisterReceiver(cancelReceiver);
        super.stop();
    }

    /**
     * Returns false only when it navigated away, whether to login, home or back. It returns true
     * otherwise, including when there was nothing to bind.
     */
    protected boolean refreshOrder() {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // No auth token means the session is not usable, so the user goes to login.
        if (CustomApplication.instance.taxMeter.authToken == null) {
            activity.showFragment(activity.loginFragment);
            return false;
        } else if (taxMeter.isUpdated && taxMeter.hasActiveOrder) {
            activity.showFragment(activity.homeFragment);
            return false;
        }
        // With no order, or with the fragment detached, it returns true without touching the
        // views.
        if (order == null || getActivity() == null) {
            return true;
        }
        // Without a list, the stored order is shown as it is.
        if (orders != null) {
            // Replace the shown order with its current copy from the list
            boolean exist = false;
            for (ReservedOrder order : orders) {
                // The loop variable hides the field, so this.order is the order shown so far. For
                // example, with stored id 42, a list entry with id 42 replaces it; if no entry has
                // 42, a toast appears and the screen goes back.
                if (order.id != this.order.id) {
                    continue;
                }
                this.order = order;
                exist = true;
                break;
            }
            if (!exist) {
                DriverUtils.showToastIfInForeground(R.string.view_order_no_more_exists);
                activity.onBackPressed();
                return false;
            }
        }
        // An order marked mine can only be cancelled; any other order can only be accepted.
        if (order.mine) {
            acceptButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        // The panel is bound last, with the list's copy when one was found.
        orderInfoPanel.bind(order);
        return true;
    }
}
