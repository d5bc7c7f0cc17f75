/*
 * Holds a reserved order parsed with the shared base fields plus a time and a reservation
 * timestamp. mine is supplied by the caller, not read from the data.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class ReservedOrder extends OrderBase {
    public boolean mine;
    public int time;
    public int reservedAtTimestamp;

    public ReservedOrder() {
    }

    public ReservedOrder(Object data, boolean mine) {
        parse(data);

        this.mine = mine;
        time = DriverUtils.getIntOrZero(data, "time");
        reservedAtTimestamp = DriverUtils.getIntOrZero(data, "reservedAtTimestamp");
    }
}
