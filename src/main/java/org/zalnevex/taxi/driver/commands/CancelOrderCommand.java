/*
 * Queues an order cancellation as a two-step chain. The first step sends orderRefuse for the given
 * or the active order and interprets the reply. The second step shows a toast or an error and
 * broadcasts the final errorCode. A null or empty reason is replaced by a string resource before
 * the command is built, and a successful cancel pushes a state sync chain to the head of the
 * command queue.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class CancelOrderCommand extends CommandChain {
    public static void cancel(final int orderId) {
        cancelWithReason(orderId, null);
    }

    public static void cancelByReason(String reason) {
        cancelWithReason(0, reason);
    }

    /**
     * Example: cancelByReason("") enqueues id 0 with the reserved-reason string, so the step later
     * takes the active order's id.
     */
    protected static void cancelWithReason(int orderId, String reason) {
        CommandQueue.enqueue(new CancelOrderCommand(orderId, reason != null && reason.length() != 0
                ? reason
                : CustomApplication.instance.getString(R.string.cancel_order_reserved_reason)));
    }

    public CancelOrderCommand(final int orderId, final String reason) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // The order reference is taken when the command is built, but its id and updated flag are
        // read only when the step executes.
        final Order activeOrder = taxMeter.activeOrder;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    // Without an explicit id, fall back to the active order
                    int id = orderId;
                    if (id == 0 && activeOrder.updated && activeOrder.id != 0) {
                        id = activeOrder.id;
                    }
                    // No request is sent, so run finishes the step and the second step shows the
                    // no-order toast.
                    if (id == 0) {
                        errorCode = ":NoActiveOrder";
                    } else {
                        params.put("authorization", taxMeter.authToken);
                        params.put("reason", reason);
                        params.put("orderId", id);
                        request("orderRefuse");
                    }
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                // A server error has already set errorCode; a reply without an error whose status
                // is not "success" becomes the local ":Cancelling" code.
                if (errorCode == null) {
                    if (!"success".equals(DriverUtils.getStringOrEmpty(resp.getData(), "status"))) {
                        errorCode = ":Cancelling";
                    } else {
                        // Placed ahead of this chain, so when chain.finish calls processNext the
                        // sync runs before the reporting step below.
                        CommandQueue.enqueueFirst(new StateSyncCommand(3));
                    }
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (errorCode == null) {
                    // Order has been canceled
                    DriverUtils.showToastIfInForeground(R.string.cancel_order_success);
                } else if (":NoActiveOrder".equals(errorCode)) {
                    DriverUtils.showToastIfInForeground(R.string.cancel_order_no_order_error);
                } else if (":Cancelling".equals(errorCode)) {
                    DriverUtils.showToastIfInForeground(R.string.cancel_order_cancelling_error);
                } else {
                    // Covers server errors and ":AuthorizationExpected" set by checkAuthorized.
                    ApiClient.showError(errorCode, errorText, R.string.cancel_order_no_connection);
                }

                // Sent on every outcome; a null extra means the cancellation succeeded.
                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:CancelOrderCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
