/*
 * Holds an order summary filled once from a data map, with private fields exposed through getters.
 * distance and prizeAmount are kept as strings, while amount is read as a double and travelTime as
 * an int.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class OrderSummary {

    /**
     * id and options are parsed but have no getter, so nothing outside this class can read them.
     */
    private int id;
    private String createdAt;
    private String displayStatus;
    private String displayStatusText;
    private String addressFrom;
    private String addressTo;
    private String options;
    private int travelTime;
    private String cancellationReason;
    private double amount;
    private String distance;
    private String prizeAmount;

    public OrderSummary(Object data) {
        id = DriverUtils.getIntOrZero(data, "id");
        createdAt = DriverUtils.getStringOrEmpty(data, "createdAt");
        displayStatus = DriverUtils.getStringOrEmpty(data, "displayStatus");
        displayStatusText = DriverUtils.getStringOrEmpty(data, "displayStatusText");
        addressFrom = DriverUtils.getStringOrEmpty(data, "addressFrom");
        addressTo = DriverUtils.getStringOrEmpty(data, "addressTo");
        options = DriverUtils.getStringOrEmpty(data, "options");
        travelTime = DriverUtils.getIntOrZero(data, "travelTime");
        cancellationReason = DriverUtils.getStringOrEmpty(data, "cancellationReason");

        amount = DriverUtils.getDoubleOrZero(data, "amount");
        // distance and prizeAmount are strings here, unlike the double fields of the same names in
        // Order.
        distance = DriverUtils.getStringOrEmpty(data, "distance");
        prizeAmount = DriverUtils.getStringOrEmpty(data, "prizeAmount");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public String getDisplayStatusText() {
        return displayStatusText;
    }

    public String getAddressFrom() {
        return addressFrom;
    }

    public String getAddressTo() {
        return addressTo;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public String getCancellationReason() {
        return cancellationReason;
    }

    public double getAmount() {
        return amount;
    }

    public String getDistance() {
        return distance;
    }

    public String getPrizeAmount() {
        return prizeAmount;
    }
}
