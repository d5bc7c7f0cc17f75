/*
 * Loads feedback categories and types into shared TaxMeter lists with a feedbackInfo request, then
 * reports the result. On a reply without an error, the three lists are cleared and rebuilt from
 * the "categories" and "types" arrays; on any error they are left as they were. The second step
 * passes any error, including a failed authorization, to ApiClient.handleError and broadcasts
 * errorCode.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class FeedbackInfoCommand extends CommandChain {
    public static void loadInfo() {
        CommandQueue.enqueue(new FeedbackInfoCommand());
    }

    public FeedbackInfoCommand() {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    request("feedbackInfo");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                if (errorCode == null) {
                    // Clearing first keeps the lists from growing across repeated loads; an empty
                    // array in the reply leaves the matching list empty.
                    taxMeter.feedbackCategories.clear();
                    taxMeter.feedbackTypeNames.clear();
                    taxMeter.feedbackTypeIds.clear();

                    for (Object category : DriverUtils.getList(resp.getData(), "categories")) {
                        // Each category adds exactly one entry, whatever its name field holds, so
                        // the list length matches the array length.
                        taxMeter.feedbackCategories.add(DriverUtils.getStringOrEmpty(category, "name"));
                    }

                    for (Object type : DriverUtils.getList(resp.getData(), "types")) {
                        // name and id are added in pairs, so the same index in feedbackTypeNames
                        // and feedbackTypeIds refers to the same type.
                        taxMeter.feedbackTypeNames.add(DriverUtils.getStringOrEmpty(type, "name"));
                        taxMeter.feedbackTypeIds.add(DriverUtils.getStringOrEmpty(type, "id"));
                    }
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // Handled here rather than in onResult, so authorization errors, which never reach
                // onResult, are shown as well.
                if (errorCode != null) {
                    ApiClient.handleError(errorCode, errorText);
                }

                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:FeedbackInfoCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
