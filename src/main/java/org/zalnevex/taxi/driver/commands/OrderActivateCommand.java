/*
 * Sends orderActivate for the active order, then broadcasts errorCode under
 * "local:ActivateCommand". On success a state sync is queued ahead of the reporting step;
 * otherwise an error is shown.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class OrderActivateCommand extends CommandChain {
    public static void activate() {
        CommandQueue.enqueue(new OrderActivateCommand());
    }

    public OrderActivateCommand() {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    // The id is read at execute time and not checked, so an id of 0 is sent as it
                    // is.
                    params.put("orderId", taxMeter.activeOrder.id);
                    request("orderActivate");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                // Reached only after a request, so a failed authorization shows nothing here and
                // listeners learn of it only from the broadcast.
                if (errorCode == null) {
                    CommandQueue.enqueueFirst(new StateSyncCommand(3));
                } else {
                    ApiClient.showError(errorCode, errorText,
                            R.string.active_order_activate_no_connection);
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // Runs after the sync chain, if one was queued, because enqueueFirst put that
                // chain at the head.
                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:ActivateCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
