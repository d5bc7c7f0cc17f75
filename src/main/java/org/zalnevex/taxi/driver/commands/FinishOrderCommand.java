/*
 * Finishes the active order. The first step computes the trip estimate, sends it with orderFinish,
 * and clears the local active-order state on success. The second step saves TaxMeter state,
 * reports any error and broadcasts errorCode. On success a state sync chain is pushed to the head
 * of the queue, so it runs before the saving and reporting step.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Estimate;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class FinishOrderCommand extends CommandChain {
    public static void finish(boolean useBonus) {
        CommandQueue.enqueue(new FinishOrderCommand(useBonus));
    }

    public FinishOrderCommand(final boolean useBonus) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // Both references are captured at construction, but their contents are read only when the
        // step executes.
        final Order order = taxMeter.activeOrder;
        final Estimate estimate = taxMeter.finishedOrder;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // The order is checked before authorization, so without an active order no
                // estimate is computed and no authorization error is set.
                if (!order.updated || order.id == 0) {
                    errorCode = ":NoActiveOrder";
                } else {
                    // Called before checkAuthorized, so the estimate is updated even when the
                    // request is then skipped.
                    estimate.update(order, useBonus);
                    if (checkAuthorized()) {
                        params.put("authorization", taxMeter.authToken);
                        // The figures sent are read from the estimate just updated, with useBonus
                        // passed to that update.
                        params.put("amount", estimate.amount);
                        params.put("travelTime", estimate.travelTimeSec);
                        params.put("downtimePerTrip", estimate.downtimeSec);
                        params.put("distance", estimate.distanceKm);
                        params.put("prizeAmount", estimate.prizeShare);
                        params.put("orderId", order.id);
                        request("orderFinish");
                    }
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                if (errorCode == null) {
                    if (!"success".equals(DriverUtils.getStringOrEmpty(resp.getData(), "status"))) {
                        // A reply whose status is not "success" reuses ":NoActiveOrder", so the
                        // user sees the same toast as when no order is held.
                        errorCode = ":NoActiveOrder";
                    } else {
                        // Resetting id and updated makes a repeated finish fail the check above
                        // with ":NoActiveOrder" instead of sending again.
                        order.id = 0;
                        order.updated = false;

                        taxMeter.hasActiveOrder = false;
                        taxMeter.isActive = false;

                        CommandQueue.enqueueFirst(new StateSyncCommand(3));
                    }
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // Runs on every outcome, and after any sync chain pushed in onResult.
                CustomApplication.instance.taxMeter.saveState();

                if (errorCode != null) {
                    if (":NoActiveOrder".equals(errorCode)) {
                        DriverUtils.showToastIfInForeground(R.string.check_no_order_error);
                    } else {
                        ApiClient.showError(errorCode, errorText,
                                R.string.check_finish_no_connection);
                    }
                }

                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:FinishOrderCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
