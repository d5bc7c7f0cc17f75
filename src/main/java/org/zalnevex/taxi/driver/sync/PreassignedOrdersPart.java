/*
 * Reports which preassigned orders the driver has answered and applies the server's
 * preassigned-order status to the shared TaxMeter. createDismissedPayload prunes old answers from
 * answeredPreassignedOrders while reading them. handlePreassignedStatus parses an offered order
 * and, when one newly appears while no trip is active, picks a sound and calls wakeAndShow.
 * wakeAndShow either just plays that sound or brings MainActivity up and requests a wake lock.
 */
package org.zalnevex.taxi.driver.sync;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TimedFlag;
import org.json.simple.JSONObject;

public class PreassignedOrdersPart {
    public static JSONObject createDismissedPayload() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        List<Integer> dismissed = new ArrayList<>();
        // For example, an answer for order 42 with flag true is sent as 42, and with flag false as
        // -42. One created 150000 ms ago is before cutoff, so it is removed instead of sent.
        long cutoff = System.currentTimeMillis() - 120000L;
        // entries older than two minutes are dropped; the flag is sent as the sign of the id
        for (TimedFlag answer : taxMeter.answeredPreassignedOrders) {
            if (answer.createdAt < cutoff) {
                taxMeter.answeredPreassignedOrders.remove(answer);
            } else if (answer.flag) {
                dismissed.add(answer.value);
            } else {
                dismissed.add(-answer.value);
            }
        }

        JSONObject message = new JSONObject();
        message.put("dismissed", dismissed);
        return message;
    }

    protected static void wakeAndShow(int sound) {
        // In the foreground only the sound plays; the activity launch and wake lock happen only in
        // the background case.
        if (CustomApplication.instance.taxMeter.isInForeground) {
            CustomApplication.instance.playSound(sound);
            return;
        }
        try {
            CustomApplication.instance.startActivity(
                    new Intent(CustomApplication.instance, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // The wake lock is requested in a posted runnable after startActivity, and only if
            // MainActivity.instance is set by then. Errors inside the runnable are logged there
            // and never reach the outer catch.
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.instance != null) {
                            MainActivity.instance.acquireWakeLock();
                        }
                    } catch (Throwable e) {
                        DriverUtils.logError("InfoPartPreassigned.wakeDevice: " + e);
                    }
                }
            });
            CustomApplication.instance.playSound(sound);
        } catch (Exception e) {
            DriverUtils.logError(e);
            DriverUtils.showToastOrNotify(R.string.status_preassigned_order, sound);
        }
    }

    public static void handlePreassignedStatus(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        String status = DriverUtils.getStringOrEmpty(response, "status");
        // Read before the update below, so the alert fires only on a change from no preassigned
        // order to one.
        boolean hadPreassignedOrder = taxMeter.hasPreassignedOrder;

        // Statuses other than "empty" and "success" leave hasPreassignedOrder and the parsed order
        // unchanged.
        if ("empty".equals(status)) {
            taxMeter.hasPreassignedOrder = false;
        }
        else if ("success".equals(status)) {
            int sound = 0;
            taxMeter.hasPreassignedOrder = true;
            taxMeter.preassignedOrder.parse(response);
            if (!hadPreassignedOrder && !taxMeter.hasActiveOrder) {
                // The sound is chosen in this order: reserved and assigned to me, then nonstandard
                // distribution, then the plain order sound. sound stays 0 when no alert fires, and
                // the edit check below relies on that.
                if (taxMeter.preassignedOrder.reserved && taxMeter.preassignedOrder.assignedToMe) {
                    sound = R.raw.snd_reserved;
                }
                else if (taxMeter.preassignedOrder.nonstandardDistribution) {
                    sound = R.raw.snd_additional;
                }
                else {
                    sound = R.raw.snd_order;
                }
                wakeAndShow(sound);
            }
            // A newer edit time moves lastEditedTimestamp forward; the toast is skipped when a
            // sound already played in this call.
            if (taxMeter.preassignedOrder.wasEditedTimestamp > 0 &&
                    taxMeter.preassignedOrder.wasEditedTimestamp > taxMeter.preassignedOrder.lastEditedTimestamp) {
                taxMeter.preassignedOrder.lastEditedTimestamp = taxMeter.preassignedOrder.wasEditedTimestamp;
                if (sound == 0) {
                    DriverUtils.showToast(R.string.dialog_order_update_warn_message);
                }
            }
        }
    }
}
