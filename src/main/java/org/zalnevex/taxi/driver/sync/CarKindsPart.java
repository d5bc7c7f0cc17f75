package org.zalnevex.taxi.driver.sync;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.Zone;
import org.json.simple.JSONObject;

public class CarKindsPart {
    public static JSONObject createPayload() {
        return null;
    }

    /**
     * An empty or missing "carKinds" list counts as a change whenever carKinds is not already
     * empty.
     */
    public static void handleCarKinds(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        List<Zone> newCarKinds = new ArrayList<>();
        for (Object e : DriverUtils.getList(response, "carKinds")) {
            newCarKinds.add(new Zone(e));
        }

        boolean shouldUpdateUi = false;

        // A size change alone forces a full rebuild; equal sizes fall through to an element-wise
        // equals() check in order.
        if (newCarKinds.size() != taxMeter.carKinds.size()) {
            shouldUpdateUi = true;
        }
        if (!shouldUpdateUi) {
            int count = newCarKinds.size();
            for (int i = 0; i < count; i++) {
                if (!newCarKinds.get(i).equals(taxMeter.carKinds.get(i))) {
                    shouldUpdateUi = true;
                    break;
                }
            }
        }

        if (shouldUpdateUi) {
            // if an updated element is the selected one, it gets the changes too
            taxMeter.carKinds.clear();
            for (Zone c : newCarKinds) {
                taxMeter.carKinds.add(c);
                // selectedCarKind is matched by id, not by reference, so it is refreshed even when
                // it is a separate object.
                if (taxMeter.selectedCarKind != null && taxMeter.selectedCarKind.id == c.id) {
                    taxMeter.selectedCarKind.copyFrom(c);
                }
            }
        }
        else {
            // otherwise update the existing elements in place
            int count = newCarKinds.size();
            for (int i = 0; i < count; i++) {
                // In-place copying keeps the existing Zone objects, so references held elsewhere
                // see the new values without a rebuild.
                taxMeter.carKinds.get(i).copyFrom(newCarKinds.get(i));
            }
        }

        // The first call always broadcasts, even with no change, because carKindsReceived starts false
        // and is only set here.
        if (!taxMeter.carKindsReceived) {
            taxMeter.carKindsReceived = true;
            shouldUpdateUi = true;
        }

        if (shouldUpdateUi) {
            CustomApplication.instance.getBroadcastManager().sendBroadcast(new Intent("local:InfoPartCarKinds.Full"));
        }
    }
}
