package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.CustomApplication;

public class Estimate {
    public double distanceKm = 0;
    public long startTime = 0;
    public int durationSec = 0;
    public int endTime = 0;
    public double rate = 0; // фактическая дистанция

    public double prizeShare = 0;

    public boolean hasPrize() {
        return prizeShare > 0.01;
    }

    public void update(Order order, boolean useGrade) {
        final TaxMeter meter = CustomApplication.instance.taxMeter;
        final TaxMeter.GpsInfo gpsInfo = meter.takeGpsInfo(false);

        distanceKm = order.getRoundedDistanceKm();
        // Milliseconds are cut to whole seconds, so 59,999 ms gives 59.
        startTime = (int) (meter.totalTimeMs / 1000);
        durationSec = (int)(order.getDurationMillis() / 1000);
        endTime = (int)(meter.downtimeMs / 1000);
        rate = gpsInfo.totalDistanceKm;

        // Zero unless the order has a prize and useGrade is set.
        prizeShare = order.hasPrize() && useGrade ? order.prizeAmount : 0;
        // Capped at distanceKm: a prize of 150 against 120 gives 120.
        if (prizeShare > distanceKm) {
            prizeShare = distanceKm;
        }
    }
}
