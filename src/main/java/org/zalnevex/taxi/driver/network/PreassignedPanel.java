/*
 * Drives the panel that offers a preassigned order to the driver, working from the application's
 * shared TaxMeter state. Each activate broadcast runs updateView, which either hides the panel or
 * fills it from state.preassignedOrder and stores that order's id in pendingId. If hide runs while
 * pendingId is still set, it adds an unanswered flag for that order, so the order is treated as
 * answered from then on. Accepting shows a progress dialog and sends TakeOrderCommand, and
 * assignReceiver closes the dialog when the assign result comes back. register and unregister must
 * be called as a pair to attach and detach both receivers.
 */
package org.zalnevex.taxi.driver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.holoeverywhere.app.ProgressDialog;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.commands.TakeOrderCommand;
import org.zalnevex.taxi.driver.model.PendingOrder;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TimedFlag;
import org.zalnevex.taxi.driver.net.ApiClient;

/**
 * Shows the pending order in state.preassignedOrder with dismiss and accept buttons. An order whose id
 * appears in state.answeredPreassignedOrders counts as answered and stays hidden.
 */
public class PreassignedPanel {
    protected MainActivity activity;
    protected ViewGroup container;
    protected ImageView carKindIcon;
    protected TextView distributionText;
    protected TextView reservedText;
    protected TextView fromText;
    protected TextView toText;
    protected TextView infoText;
    protected TextView noteText;
    protected Button dismissButton;
    protected Button acceptButton;

    protected TaxMeter state;

    protected String reservedLabel;
    protected String reservedConfirmLabel;

    protected int standardColor;
    protected int nonstandardColor;

    /**
     * Id of the order shown and not yet answered; 0 means there is none.
     */
    protected int pendingId = 0;

    /**
     * Non-null while a take request started here is in flight; assignReceiver only acts while it
     * is set.
     */
    protected ProgressDialog progressDialog;

    public PreassignedPanel(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        state = CustomApplication.instance.taxMeter;

        carKindIcon = (ImageView) container.findViewById(R.id.car_kind);
        distributionText = (TextView) container.findViewById(R.id.preassigned_nonstandard_distribution);
        reservedText = (TextView) container.findViewById(R.id.preassigned_reserved);
        fromText = (TextView) container.findViewById(R.id.preassigned_address_from);
        toText = (TextView) container.findViewById(R.id.preassigned_addresses_to);
        infoText = (TextView) container.findViewById(R.id.preassigned_info);
        noteText = (TextView) container.findViewById(R.id.preassigned_note);

        dismissButton = (Button) container.findViewById(R.id.preassigned_dismiss);
        acceptButton = (Button) container.findViewById(R.id.preassigned_accept);

        reservedLabel = activity.getString(R.string.activity_main_preassigned_reserved);
        reservedConfirmLabel = activity.getString(R.string.activity_main_preassigned_reserved_confirm);

        standardColor = activity.getResources().getColor(R.color.tax_preassigned_standard_background);
        nonstandardColor = activity.getResources().getColor(R.color.tax_preassigned_nonstandard_background);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the id in answeredPreassignedOrders makes updateView skip this order from then on.
                state.answeredPreassignedOrders.add(new TimedFlag(state.preassignedOrder.id, true));
                // Cleared so that hiding records no second, unanswered flag for this order.
                pendingId = 0;
                hide();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog doubles as a guard, so repeated taps send only one take request.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.activity_main_assigning), true, false);

                    // Cleared so that the hide that follows the assign result records no
                    // unanswered flag for this order.
                    pendingId = 0;
                    TakeOrderCommand.take(state.preassignedOrder.id);
                }
            }
        });
    }

    /**
     * Example: order 42 is on screen, so pendingId is 42. The next update finds no preassigned
     * order and calls hide, which adds a flag with 42 and false. If 42 comes back, updateView's
     * loop finds that flag and keeps the panel hidden.
     */
    protected void hide() {
        container.setVisibility(View.GONE);
        if (pendingId != 0) {
            state.answeredPreassignedOrders.add(new TimedFlag(pendingId, false));
            pendingId = 0;
        }
    }

    public void updateView() {
        // The panel is hidden until state has been updated, when there is no preassigned order,
        // and while an active order exists.
        if (!state.isUpdated || !state.hasPreassignedOrder || state.hasActiveOrder) {
            hide();
            return;
        }

        PendingOrder pendingOrder = state.preassignedOrder;

        // Orders already answered by the driver are not shown again
        for (TimedFlag answer : state.answeredPreassignedOrders) {
            // Any flag whose value equals the id suppresses the order, whatever its boolean, so
            // dismissed and unanswered orders are both skipped.
            if (answer.value == state.preassignedOrder.id) {
                pendingId = 0;
                hide();
                return;
            }
        }

        pendingId = state.preassignedOrder.id;

        container.setVisibility(View.VISIBLE);

        carKindIcon.setImageDrawable(DriverUtils.getCarDrawable(pendingOrder.carKindIconKey));

        if (pendingOrder.nonstandardDistribution) {
            container.setBackgroundDrawable(new ColorDrawable(nonstandardColor));
            distributionText.setVisibility(View.VISIBLE);
        } else {
            container.setBackgroundDrawable(new ColorDrawable(standardColor));
            distributionText.setVisibility(View.GONE);
        }

        if (pendingOrder.reserved) {
            // The confirm label is used when the order is already assigned to this driver. Either
            // label is formatted in Locale.US with the time that DriverUtils.formatTime builds
            // from the reservation deadline and the remaining millis.
            reservedText.setText(String.format(Locale.US, pendingOrder.assignedToMe ? reservedConfirmLabel : reservedLabel,
                    DriverUtils.formatTime(pendingOrder.reservedUntilMillis, pendingOrder.getRemainingMillis())));
            reservedText.setVisibility(View.VISIBLE);
            acceptButton.setText(pendingOrder.assignedToMe ? R.string.activity_main_preassigned_confirm : R.string.activity_main_preassigned_accept);
        } else {
            reservedText.setVisibility(View.GONE);
            acceptButton.setText(R.string.activity_main_preassigned_accept);
        }

        fromText.setText(pendingOrder.addressFrom);

        if (!pendingOrder.addressesTo.isEmpty()) {
            // Example: addresses "A" and "B" show as "A," and "B" on two lines.
            toText.setText(TextUtils.join(",\n", pendingOrder.addressesTo));
            toText.setVisibility(View.VISIBLE);
        } else
            toText.setVisibility(View.GONE);

        StringBuilder buf = new StringBuilder();

        if (buf.length() != 0) {
            infoText.setText(buf.toString());
            infoText.setVisibility(View.VISIBLE);
        } else
            infoText.setVisibility(View.GONE);

        // note must be non-null; an empty note hides its view.
        if (pendingOrder.note.length() != 0) {
            noteText.setText(pendingOrder.note);
            noteText.setVisibility(View.VISIBLE);
        } else
            noteText.setVisibility(View.GONE);
    }

    protected final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_ERROR means success. An auth error hides the panel without recording
            // a flag, and any other error leaves the panel as it is.
            String error = intent.getStringExtra("EXTRA_ERROR");
            if (error == null)
                updateView();
            else if (ApiClient.isAuthError(error)) {
                pendingId = 0;
                hide();
            }
        }
    };

    protected final BroadcastReceiver assignReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results arrive here only for requests this panel started; after dismissProgress they
            // are ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;

                String error = intent.getStringExtra("EXTRA_ERROR");
                if (error == null) {
                    hide();

                    // The active order fragment is shown only if state already reports an active
                    // order.
                    if (state.isUpdated && state.hasActiveOrder)
                        activity.showFragment(activity.activeOrderFragment);
                } else if ("AlreadyAssigned".equals(error)) {
                    hide();
                }
            }
        }
    };

    public void register() {
        CustomApplication.instance.getBroadcastManager().registerReceiver(activateReceiver, new IntentFilter("local:ActivateCommand.Every"));
        CustomApplication.instance.getBroadcastManager().registerReceiver(assignReceiver, new IntentFilter("local:AssignDriverCommand"));
    }

    public void unregister() {
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(activateReceiver);
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(assignReceiver);
    }

    /**
     * Closing the dialog here also makes assignReceiver ignore the pending request's result.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
