/*
 * Asks the server to assign the given order to this driver with orderTake, then reports the
 * outcome. A reply without an error but with a status other than "success" becomes the
 * "AlreadyAssigned" code. Success pushes a state sync chain to the head of the queue, so it runs
 * before the reporting step, which shows a toast or an error and broadcasts errorCode.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class TakeOrderCommand extends CommandChain {
    public static void take(final int orderId) {
        CommandQueue.enqueue(new TakeOrderCommand(orderId));
    }

    public TakeOrderCommand(final int orderId) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    // The id comes from the caller, not from the active order.
                    params.put("orderId", orderId);
                    request("orderTake");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                if (errorCode == null) {
                    if (!"success".equals(DriverUtils.getStringOrEmpty(resp.getData(), "status"))) {
                        // The reporting step compares errorCode against this exact string to
                        // choose the assign-error toast.
                        errorCode = "AlreadyAssigned";
                    } else {
                        // Pushed ahead of this chain, so the sync runs before the toast and
                        // broadcast below.
                        CommandQueue.enqueueFirst(new StateSyncCommand(7));
                    }
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (errorCode == null) {
                    // Order has been assigned
                    DriverUtils.showToastIfInForeground(R.string.assign_success);
                } else if ("AlreadyAssigned".equals(errorCode)) {
                    // Order was already assigned
                    DriverUtils.showToastIfInForeground(R.string.assign_error);
                } else {
                    // Covers server errors and ":AuthorizationExpected", passing a no-connection
                    // string resource along with them to showError.
                    ApiClient.showError(errorCode, errorText, R.string.assign_error_no_connection);
                }

                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:AssignDriverCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
