/*
 * Sends threatDriverId as "driverId" and replaces threatHelpers with the operators listed under
 * "helpers" in the answer, so each response carries the full list rather than additions.
 */
package org.zalnevex.taxi.driver.sync;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Operator;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.json.simple.JSONObject;

public class HelpersPart {
    public static JSONObject createPayload() {
        JSONObject message = new JSONObject();
        // threatDriverId is sent under the key "driverId".
        message.put("driverId", CustomApplication.instance.taxMeter.threatDriverId);
        return message;
    }

    public static void handleHelpers(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        taxMeter.threatHelpers.clear();
        for (Object p : DriverUtils.getList(response, "helpers")) {
            taxMeter.threatHelpers.add(new Operator(p));
        }
    }
}
