/*
 * Chat message model with two ways in: the first constructor builds a message the driver composed
 * locally, and the second reads a server map through the DriverUtils accessors. Both fill the same
 * server fields; own and shown are app-side flags that never come from the server data.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;

public class Message {
    public int id;
    public String text;
    public long sentAtTimestamp;
    public int orderId;

    public String senderInfo;
    public int senderCityId;

    // local app fields
    public boolean own;
    public boolean shown;

    /**
     * Used for a locally composed message, which is always marked own and shown.
     */
    public Message(int id, String text, long sentAtTimestamp, int orderId, String senderInfo, int senderCityId) {
        this.id = id;
        this.text = text;
        this.sentAtTimestamp = sentAtTimestamp;
        this.orderId = orderId;
        this.senderInfo = senderInfo;
        this.senderCityId = senderCityId;

        own = true;
        shown = true;
    }

    /**
     * Sender city and info come from the nested "senderUser" map rather than the top level.
     */
    public Message(Object data, boolean shown) {
        id = DriverUtils.getIntegerOrZero(data, "id");
        text = DriverUtils.getStringOrEmpty(data, "text");
        sentAtTimestamp = DriverUtils.getLongOrZero(data, "sentAtTimestamp");
        orderId = DriverUtils.getIntegerOrZero(data, "orderId");
        senderCityId = DriverUtils.getIntegerOrZero(DriverUtils.getMap(data, "senderUser"), "cityId");
        senderInfo = DriverUtils.getStringOrEmpty(DriverUtils.getMap(data, "senderUser"), "info");

        // Reads the logged-in user's id from the shared meter, so this constructor needs
        // CustomApplication.onCreate to have run; with no stored login that id is 0.
        final TaxMeter meter = CustomApplication.instance.taxMeter;
        // own is recomputed from the sender id instead of being read from the message.
        own = DriverUtils.getIntOrZero(DriverUtils.getMap(data, "senderUser"), "id") == meter.userId;
        // shown comes from the caller, not from the map.
        this.shown = shown;
    }
}
