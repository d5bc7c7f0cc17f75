/*
 * Submits a feedback entry through feedbackAdd and then broadcasts the outcome. The first step
 * sends the four text fields with the auth token, then shows a success toast or passes the error
 * to ApiClient.handleError. The second step only sends the "local:CreateFeedbackCommand" broadcast
 * carrying errorCode.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class CreateFeedbackCommand extends CommandChain {
    /**
     * The arguments are reordered to match the constructor, which takes shortDescription first and
     * type last.
     */
    public static void create(final String type, final String category, final String description,
                              final String shortDescription) {
        CommandQueue.enqueue(new CreateFeedbackCommand(shortDescription, description, category, type));
    }

    public CreateFeedbackCommand(final String shortDescription, final String description,
                                 final String category, final String type) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    params.put("type", type);
                    params.put("category", category);
                    params.put("shortDescription", shortDescription);
                    params.put("description", description);
                    request("feedbackAdd");
                }
            }

            // Runs only after a request, so when checkAuthorized fails nothing is shown and
            // ":AuthorizationExpected" reaches listeners only through the broadcast.
            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                // Success is announced here; errors are shown here and travel in the broadcast.
                if (errorCode == null) {
                    DriverUtils.showToastIfInForeground(R.string.feedback_create_ok);
                } else {
                    ApiClient.handleError(errorCode, errorText);
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                // A null EXTRA_ERROR signals that the feedback was accepted.
                CustomApplication.instance.getBroadcastManager()
                        .sendBroadcast(new Intent("local:CreateFeedbackCommand")
                                .putExtra("EXTRA_ERROR", errorCode));
            }
        });
    }
}
