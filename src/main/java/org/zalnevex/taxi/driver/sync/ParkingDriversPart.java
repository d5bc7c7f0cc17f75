package org.zalnevex.taxi.driver.sync;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Driver;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.json.simple.JSONObject;

public class ParkingDriversPart {
    public static JSONObject createPayload() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        JSONObject message = new JSONObject();
        message.put("carKindId", taxMeter.selectedOrder == null ? 0 : taxMeter.selectedOrder.id);
        // sequence is sent under the key "parkingId".
        message.put("parkingId", taxMeter.sequence);
        return message;
    }

    public static void handleParkingDrivers(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // Full replacement: an empty or missing "drivers" list leaves uploadQueue empty.
        taxMeter.uploadQueue.clear();
        for (Object d : DriverUtils.getList(response, "drivers")) {
            taxMeter.uploadQueue.add(new Driver(d));
        }
    }
}
