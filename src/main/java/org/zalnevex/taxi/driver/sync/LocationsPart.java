package org.zalnevex.taxi.driver.sync;

import java.util.ArrayList;
import java.util.List;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.model.TrackPoint;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.json.simple.JSONObject;

public class LocationsPart {
    public static JSONObject createPayload() {
        TrackerState tracker = CustomApplication.instance.trackerState;
        List<Object> locations = new ArrayList<>();

        // at most 100 queued points per message
        for (int i = 0; i < 100; i++) {
            // Polled points leave the queue; 250 queued points take three calls to send as 100,
            // 100 and 50.
            TrackPoint point = tracker.pendingPoints.poll();
            if (point == null) {
                break;
            }
            locations.add(point.toMap());
        }

        // Returns null only when nothing is queued and GPS is off; while GPS is enabled, an empty
        // list is still sent.
        if (locations.size() == 0 && !tracker.isGpsEnabled) {
            return null;
        }

        JSONObject message = new JSONObject();
        message.put("locations", locations);
        return message;
    }
}
