/*
 * Asks for the drivers at the selected parking for the selected car kind and stores the answer in
 * parkingDrivers. The car kind id falls back to 0 when none is selected, while selectedParkingId
 * is sent as stored with no such check.
 */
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
        message.put("carKindId", taxMeter.selectedCarKind == null ? 0 : taxMeter.selectedCarKind.id);
        // selectedParkingId is sent under the key "parkingId".
        message.put("parkingId", taxMeter.selectedParkingId);
        return message;
    }

    public static void handleParkingDrivers(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        // Full replacement: an empty or missing "drivers" list leaves parkingDrivers empty.
        taxMeter.parkingDrivers.clear();
        for (Object d : DriverUtils.getList(response, "drivers")) {
            taxMeter.parkingDrivers.add(new Driver(d));
        }
    }
}
