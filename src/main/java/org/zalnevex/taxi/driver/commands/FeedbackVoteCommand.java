/*
 * Sends a yes or no vote on one feedback item and mirrors a successful vote in the locally held
 * list. When the reply has no error, the first step either flags a repeated vote or increments the
 * yes or no counter of the item at the given position. The second step broadcasts the error, the
 * already-voted flag and whether the vote was positive.
 */
package org.zalnevex.taxi.driver.commands;

import android.content.Intent;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.net.ApiClient;

public class FeedbackVoteCommand extends CommandChain {
    public static void vote(final int itemId, final int value, final String type, final int position) {
        CommandQueue.enqueue(new FeedbackVoteCommand(itemId, value, type, position));
    }

    /**
     * Defaults to false and is only set when the reply has no error, so failed votes report false.
     */
    protected boolean alreadyVoted;

    public FeedbackVoteCommand(final int itemId, final int value, final String type, final int position) {
        final TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                if (checkAuthorized()) {
                    params.put("authorization", taxMeter.authToken);
                    params.put("itemId", itemId);
                    params.put("value", value);
                    request("feedbackVote");
                }
            }

            @Override
            protected void onResult(ApiClient.ApiResponse resp) {
                if (errorCode == null) {
                    alreadyVoted = "alreadyVoted".equals(
                            DriverUtils.getStringOrEmpty(resp.getData(), "status"));

                    if (alreadyVoted) {
                        DriverUtils.showToastIfInForeground(R.string.feedback_vote_create_already_voted);
                    } else {
                        DriverUtils.showToastIfInForeground(R.string.feedback_vote_create_ok);

                        // Any value other than 1 counts as a no vote; for example, value 0
                        // increments noCount.
                        if (value == 1) {
                            // position must be a valid index into the list for type when the reply
                            // arrives, or get throws IndexOutOfBoundsException.
                            taxMeter.getFeedbackList(type).get(position).yesCount++;
                        } else {
                            taxMeter.getFeedbackList(type).get(position).noCount++;
                        }
                    }
                } else {
                    // Authorization failures never reach here because no request was sent; they
                    // appear only in the broadcast.
                    ApiClient.handleError(errorCode, errorText);
                }
            }
        });

        queue.add(new ApiStep(this) {
            @Override
            protected void execute() {
                CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:CreateVoteCommand")
                        .putExtra("EXTRA_ERROR", errorCode)
                        .putExtra("EXTRA_ALREADY_VOTED", alreadyVoted)
                        .putExtra("EXTRA_IS_POSITIVE_VOTE", value == 1));
            }
        });
    }
}
