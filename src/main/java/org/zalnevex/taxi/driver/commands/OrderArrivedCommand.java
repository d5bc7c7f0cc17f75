/*
 * Tells the server the driver has arrived for the active order via orderArrived. On success a
 * state sync chain is placed at the head of the queue and runs before the reporting step; on error
 * the message is shown. The last step broadcasts errorCode under "local:ArrivedCommand".
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class OrderArrivedCommand extends CommandChain {
    public static void arrive() {
        CommandQueue.enqueue(new OrderArrivedCommand());
    }

    public OrderArrivedCommand() {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    // The id is read when the step executes, not when the command is built, and an
                    // id of 0 is not rejected here.
                    params.put("orderId", taxMeter.activeOrder.id);
                    request("orderArrived");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                // Called only after a reply, so a missing auth token skips both the request and
                // this error display.
                if (errorCode == null) {
                    CommandQueue.enqueueFirst(new StateSyncCommand(3));
                } else {
                    ApiClient.showError(errorCode, errorText,
                            R.string.active_order_arrived_no_connection);
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // A null EXTRA_ERROR tells listeners that the arrival was accepted.
                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:ArrivedCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
