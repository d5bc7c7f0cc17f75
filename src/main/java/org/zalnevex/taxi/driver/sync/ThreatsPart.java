package org.zalnevex.taxi.driver.sync;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.Operator;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.json.simple.JSONObject;

/**
 * Each response carries the full current list under "threats"; it replaces the previous contents
 * of threats.
 */
public class ThreatsPart {

    public static JSONObject createPayload() {
        return null;
    }

    public static void handleThreats(Object response, int flags) {
        TaxMeter taxMeter = CustomApplication.instance.taxMeter;
        List<Operator> threats = new ArrayList<>();
        List<Integer> threatIds = new ArrayList<>();

        for (Object t : DriverUtils.getList(response, "threats")) {
            Operator threat = new Operator(t);
            threats.add(threat);
            threatIds.add(threat.id);
        }

        // Compares the previous list against the new ids, so this must run before threats is
        // cleared below.
        for (Operator threat : taxMeter.threats) {
            if (!threatIds.contains(threat.id)) {
                taxMeter.announcedThreatIds.remove(threat.id);
                // The "Gone" broadcast is sent only when the vanished entry's id equals
                // threatDriverId.
                if (threat.id == taxMeter.threatDriverId) {
                    CustomApplication.instance.getBroadcastManager()
                            .sendBroadcast(new Intent("local:InfoPartActiveThreats.Gone"));
                }
            }
        }

        taxMeter.threats.clear();
        taxMeter.threats.addAll(threats);
    }
}
