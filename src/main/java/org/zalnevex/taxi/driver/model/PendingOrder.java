package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

/**
 * Order offered to the driver. Its timing fields are held in milliseconds: reservedUntilMillis on
 * the server clock, timeDiffMillis as the device clock minus the server clock.
 */
public class PendingOrder extends OrderBase {
    public long timeDiffMillis = 0;
    public long reservedUntilMillis = 0;
    public boolean assignedToMe = false; // это персональные заказы
    public int wasEditedTimestamp = 0;
    public int lastEditedTimestamp = 0;

    public int priority = 0;
    public boolean nonstandardDistribution = false;

    /**
     * Recomputed from the current clock on every call.
     */
    public long getRemainingMillis() {
        return reservedUntilMillis - System.currentTimeMillis() + timeDiffMillis;
    }

    @Override
    public void parse(Object data) {
        super.parse(data);

        wasEditedTimestamp = DriverUtils.getIntOrZero(data, "wasEditedTimestamp");

        final int reservedAtTimestamp = DriverUtils.getIntOrZero(data, "reservedAtTimestamp");
        // The 1000L keeps the multiplication in long. 1,700,000,000 * 1000 would overflow int. A
        // non-positive value means no reservation and gives 0.
        if (reservedAtTimestamp > 0) {
            reservedUntilMillis = reservedAtTimestamp * 1000L;
        } else {
            reservedUntilMillis = 0L;
        }

        final TaxMeter meter = CustomApplication.instance.taxMeter;
        // Recomputed on every parse, and 0 when meter.serverTimeSec is not positive.
        if (meter.serverTimeSec > 0) {
            timeDiffMillis = System.currentTimeMillis() - ((long)meter.serverTimeSec * 1000);
        } else {
            timeDiffMillis = 0L;
        }

        assignedToMe = DriverUtils.getBooleanOrFalse(data, "assignedToMe");
        nonstandardDistribution = DriverUtils.getBooleanOrFalse(data, "nonstandardDistribution");
    }
}
