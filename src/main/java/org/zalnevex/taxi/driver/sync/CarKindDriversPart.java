/*
 * Builds a request naming the selected car kind and applies the answer as the list of drivers
 * shown on the map. createPayload sends 0 when no car kind is selected. handleCarKindDrivers
 * clears driversOnMap and rebuilds it from "drivers", so each response replaces the whole list.
 */
package org.zalnevex.taxi.driver.sync;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.DriverStatus;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.json.simple.JSONObject;

public class CarKindDriversPart {
    public static JSONObject createPayload() {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        JSONObject message = new JSONObject();
        message.put("carKindId", taxMeter.selectedCarKind == null ? 0 : taxMeter.selectedCarKind.id);
        return message;
    }

    public static void handleCarKindDrivers(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        taxMeter.driversOnMap.clear();
        for (Object d : DriverUtils.getList(response, "drivers")) {
            taxMeter.driversOnMap.add(new DriverStatus(d));
        }
    }
}
