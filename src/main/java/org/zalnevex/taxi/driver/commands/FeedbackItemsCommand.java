/*
 * Loads the next page of feedback items of one type, appends them to the TaxMeter list for that
 * type, and broadcasts whether more pages remain. Pages hold five items, and the offset is the
 * number of items already held, so repeated calls walk through the whole list.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Feedback;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class FeedbackItemsCommand extends CommandChain {
    public static void loadItems(final String type) {
        // Since equals compares classes only, a load for any type is dropped while another load's
        // request step is still queued.
        CommandQueue.enqueue(new FeedbackItemsCommand(type));
    }

    /**
     * Kept per command instance; it stays false on error, so a failed load never marks the list
     * complete.
     */
    protected boolean finished = false;

    public FeedbackItemsCommand(final String type) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    params.put("type", type);
                    // Example: 10 items held gives offset 10, which requests items 10 to 14.
                    params.put("offset", taxMeter.getFeedbackList(type).size());
                    params.put("limit", 5);
                    request("feedbackItems");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                if (errorCode == null) {
                    for (Object item : DriverUtils.getList(resp.getData(), "items")) {
                        taxMeter.getFeedbackList(type).add(new Feedback(item));
                    }

                    // A short page means there is nothing more to load
                    if (DriverUtils.getList(resp.getData(), "items").size() < 5) {
                        finished = true;
                    }
                } else {
                    ApiClient.showError(errorCode, errorText,
                            R.string.active_order_arrived_no_connection);
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // The broadcast carries the type so listeners can tell which list changed, along
                // with the error and the finished flag.
                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:ProblemsHistoryCommand")
                                .putExtra("EXTRA_ERROR", errorCode)
                                .putExtra("EXTRA_TYPE", type)
                                .putExtra("EXTRA_IS_FINISH_DOWNLOADING", finished));
            }
        });
    }
}
