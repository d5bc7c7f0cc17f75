/*
 * Fills a fare summary for an order from the shared TaxMeter each time update runs. It records the
 * rounded price, the travel, arrival-wait and downtime seconds, the GPS distance, and an optional
 * prize share capped at the amount.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.CustomApplication;

public class Estimate {
    public double amount = 0;
    public long travelTimeSec = 0;
    public int arrivalWaitSec = 0;
    public int downtimeSec = 0;
    public double distanceKm = 0; // фактическая дистанция

    public double prizeShare = 0;

    /**
     * A prize counts only above 0.01, so 0.005 is treated as none.
     */
    public boolean hasPrize() {
        return prizeShare > 0.01;
    }

    public void update(Order order, boolean usePrize) {
        final TaxMeter meter = CustomApplication.instance.taxMeter;
        final TaxMeter.GpsInfo gpsInfo = meter.takeGpsInfo(false);

        amount = order.getRoundedPrice();
        // Millisecond counters become whole seconds by integer division, so 1999 ms gives 1 s.
        travelTimeSec = (int) (meter.totalTimeMs / 1000);
        arrivalWaitSec = (int)(order.getArrivalWaitMillis() / 1000);
        downtimeSec = (int)(meter.downtimeMs / 1000);
        distanceKm = gpsInfo.totalDistanceKm;

        // Zero unless the order has a prize and usePrize is set.
        prizeShare = order.hasPrize() && usePrize ? order.prizeAmount : 0;
        // Capped at amount: a prize of 150 against 120 gives 120.
        if (prizeShare > amount) {
            prizeShare = amount;
        }
    }
}
