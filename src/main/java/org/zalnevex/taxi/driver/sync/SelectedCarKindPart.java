/*
 * Sends the selected car kind id, or 0 when none is selected, and stores each answer as a new
 * ZoneSnapshot in queueSnapshot, replacing the previous snapshot on every response.
 */
package org.zalnevex.taxi.driver.sync;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.ZoneSnapshot;
import org.json.simple.JSONObject;

public class SelectedCarKindPart {
    public static JSONObject createPayload() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        JSONObject message = new JSONObject();
        message.put("carKindId", taxMeter.selectedCarKind == null ? 0 : taxMeter.selectedCarKind.id);
        return message;
    }

    public static void handleSelectedCarKind(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        taxMeter.queueSnapshot = new ZoneSnapshot(response);
    }
}
