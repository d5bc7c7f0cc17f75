/*
 * Holds the driver's active order, extending the base order with contact, timing, fare and
 * location data. parse fills it from a map, and toMap writes a map back in the same key layout.
 * That layout includes __app_ keys that carry app-side state through a round trip. getPrice
 * chooses between the meter's minimal and current price, and getRoundedPrice snaps that to the
 * meter's rounding step. Estimate reads getRoundedPrice, getArrivalWaitMillis, hasPrize and
 * prizeAmount.
 */
package org.zalnevex.taxi.driver.model;

import java.util.Date;

import org.osmdroid.util.GeoPoint;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

public class Order extends OrderBase {
    public boolean updated = false;

    public String phone = "";
    public boolean active = false;

    public Date carArrivedAt = null;
    public Date clientSitInCarAt = null;

    public double amount = 0;
    public int travelTimeInSeconds = 0;
    public int downtimePerTripInSeconds = 0;

    public double distance = 0;
    public long timeDiffMillis = 0;
    public double prizeAmount = 0;
    public boolean outOfTownSurcharge = false;
    public int time = 0;
    public int wasEditedTimestamp = 0;
    public int lastEditedTimestamp = 0;

    public GeoPoint coords = null;

    public String lastSmsOrCallStatus = "";

    /**
     * Converts a Date to whole epoch seconds by integer division, so 1,700,000,000,500 ms gives
     * 1,700,000,000. A null Date gives null when nullable, otherwise 0.
     */
    protected static Integer toTimestamp(Date date, boolean nullable) {
        return date == null ? (nullable ? null : Integer.valueOf(0)) : Integer.valueOf((int)(date.getTime() / 1000));
    }

    /**
     * Does the reverse of toTimestamp. Seconds are widened to long before multiplying by 1000, so
     * the product does not overflow int. A null timestamp gives null when nullable, otherwise the
     * current time.
     */
    protected static Date toDate(Integer timestamp, boolean nullable) {
        return timestamp == null ? (nullable ? null : new Date()) : new Date((long)timestamp * 1000);
    }

    @Override
    public void parse(Object data) {
        super.parse(data);

        phone = DriverUtils.getStringOrEmpty(data, "phone");
        // Only the subState value active sets this flag; any other or missing value clears it.
        active = "active".equals(DriverUtils.getStringOrEmpty(data, "subState"));

        // Missing timestamps stay null because nullable is true.
        carArrivedAt = toDate(DriverUtils.getInteger(data, "carArrivedAtTimestamp", null), true);
        clientSitInCarAt = toDate(DriverUtils.getInteger(data, "clientSitInCarAtTimestamp", null), true);

        amount = DriverUtils.getDoubleOrZero(data, "amount");
        travelTimeInSeconds = DriverUtils.getIntOrZero(data, "travelTimeInSeconds");
        downtimePerTripInSeconds = DriverUtils.getIntOrZero(data, "downtimePerTripInSeconds");

        distance = DriverUtils.getDoubleOrZero(data, "distance");
        prizeAmount = DriverUtils.getDoubleOrZero(data, "prizeAmount");
        outOfTownSurcharge = DriverUtils.getBooleanOrFalse(data, "outOfTown");
        time = DriverUtils.getIntOrZero(data, "time");
        wasEditedTimestamp = DriverUtils.getIntOrZero(data, "wasEditedTimestamp");

        lastSmsOrCallStatus = DriverUtils.getStringOrEmpty(data, "lastSMSOrCallStatus");

        // coords is set only when both lat and long are present; if either is missing it stays
        // null.
        Double lat = DriverUtils.getDouble(DriverUtils.getMap(data, "coords"), "lat", null);
        Double lon = DriverUtils.getDouble(DriverUtils.getMap(data, "coords"), "long", null);
        if (lat != null && lon != null) {
            coords = new GeoPoint(
                    DriverUtils.getDoubleOrZero(DriverUtils.getMap(data, "coords"), "lat"),
                    DriverUtils.getDoubleOrZero(DriverUtils.getMap(data, "coords"), "long")
            );
        } else {
            coords = null;
        }

        // The field is overwritten only when the stored key exists; otherwise it keeps its current
        // value.
        final Integer lastEditedTimestamp = DriverUtils.getInteger(data, "__app_lastEditedTimestamp", null);
        if (lastEditedTimestamp != null) {
            this.lastEditedTimestamp = lastEditedTimestamp;
        }

        // A stored value wins. Otherwise it is recomputed at parse time, and is 0 when
        // meter.serverTimeSec is not positive.
        final Long timeDiff = DriverUtils.getLong(data, "__app_timeDiffMillis", null);
        if (timeDiff != null) {
            timeDiffMillis = timeDiff;
        } else {
            final TaxMeter meter = CustomApplication.instance.taxMeter;
            if (meter.serverTimeSec > 0) {
                timeDiffMillis = System.currentTimeMillis() - ((long)meter.serverTimeSec * 1000);
            } else {
                timeDiffMillis = 0;
            }
        }

        // Defaults to true when __app_updated is absent.
        updated = DriverUtils.getBoolean(data, "__app_updated", true);
    }

    public boolean hasPrize() {
        return prizeAmount > 0.01;
    }

    /**
     * Returns the minimal price until the client is in the car, and whenever the meter is
     * inactive. The current meter price applies only when both conditions hold.
     */
    public double getPrice() {
        final TaxMeter meter = CustomApplication.instance.taxMeter;
        return clientSitInCarAt == null || !meter.isActive ? meter.minimalPrice : meter.currentPrice;
    }

    /**
     * When meter.rounding is positive, the price snaps to its nearest multiple. With rounding 10,
     * 137 gives 140, and 135 also gives 140 because Math.round rounds halves up.
     */
    public double getRoundedPrice() {
        double price = getPrice();
        final TaxMeter meter = CustomApplication.instance.taxMeter;
        if (meter.rounding > 0) {
            price = meter.rounding * Math.round(price / meter.rounding);
        }
        return price;
    }

    /**
     * Returns the time from arrival to boarding, or 0 when either moment is unknown.
     */
    public long getArrivalWaitMillis() {
        return carArrivedAt == null || clientSitInCarAt == null ? 0L : (clientSitInCarAt.getTime() - carArrivedAt.getTime());
    }

    @Override
    public org.json.simple.JSONObject toMap() {
        org.json.simple.JSONObject data = super.toMap();

        data.put("phone", phone);
        // An inactive order is always written as assigned, so a round trip turns a missing or
        // other subState into assigned.
        data.put("subState", active ? "active" : "assigned");

        data.put("carArrivedAtTimestamp", toTimestamp(carArrivedAt, true));
        data.put("clientSitInCarAtTimestamp", toTimestamp(clientSitInCarAt, true));

        data.put("amount", amount);
        data.put("travelTimeInSeconds", travelTimeInSeconds);
        data.put("downtimePerTripInSeconds", downtimePerTripInSeconds);

        data.put("distance", distance);
        data.put("prizeAmount", prizeAmount);
        data.put("outOfTown", outOfTownSurcharge);
        data.put("time", time);
        data.put("wasEditedTimestamp", wasEditedTimestamp);
        // Written the way parse reads it, so a restored order keeps its point.
        if (coords != null) {
            org.json.simple.JSONObject point = new org.json.simple.JSONObject();
            point.put("lat", coords.getLatitude());
            point.put("long", coords.getLongitude());
            data.put("coords", point);
        }

        // These __app_ keys are read back by parse in preference to recomputing the values.
        data.put("__app_lastEditedTimestamp", lastEditedTimestamp);
        data.put("__app_timeDiffMillis", timeDiffMillis);
        data.put("__app_updated", updated);

        return data;
    }
}
