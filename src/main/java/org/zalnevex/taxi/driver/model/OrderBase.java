/*
 * Holds the fields shared by the order kinds. parse fills them from a map and toMap writes most of
 * them back. The options list collapses into three booleans on parse and is rebuilt from them on
 * write. parse resets the flags and clears the lists first, so reparsing the same instance
 * replaces earlier values instead of merging them.
 */
package org.zalnevex.taxi.driver.model;

import java.util.ArrayList;
import java.util.List;

import org.zalnevex.taxi.driver.DriverUtils;

public class OrderBase {
    public int id = 0;

    public boolean womanOnly = false;
    public boolean reserved = false;
    public boolean outOfTown = false;

    public String addressFrom = "";
    public String addressFromNote = "";
    public List<String> addressesTo = new ArrayList<>();
    public String note = "";
    public String carKind = "";
    public List<String> carOptions = new ArrayList<>();
    public String carKindIconKey = "";

    protected void parse(Object data) {
        id = DriverUtils.getIntOrZero(data, "id");
        addressFrom = DriverUtils.getStringOrEmpty(data, "addressFrom");
        addressFromNote = DriverUtils.getStringOrEmpty(data, "addressFromNote");
        note = DriverUtils.getStringOrEmpty(data, "note");
        carKind = DriverUtils.getStringOrEmpty(data, "carKind");
        carKindIconKey = DriverUtils.getStringOrEmpty(data, "carKindIconKey");

        womanOnly = false;
        reserved = false;
        outOfTown = false;
        // Unrecognised option values are dropped here, so toMap cannot write them back.
        for (Object item : DriverUtils.getList(data, "options")) {
            String value = String.valueOf(item);
            if ("woman".equals(value)) {
                womanOnly = true;
            } else if ("reserved".equals(value)) {
                reserved = true;
            } else if ("outOfTown".equals(value)) {
                outOfTown = true;
            }
        }

        addressesTo.clear();
        for (Object item : DriverUtils.getList(data, "addressesTo")) {
            addressesTo.add(String.valueOf(item));
        }

        carOptions.clear();
        for (Object item : DriverUtils.getList(data, "carOptions")) {
            carOptions.add(String.valueOf(item));
        }
    }

    /**
     * carKindIconKey is not written, so it comes back empty after a toMap then parse round trip.
     */
    public org.json.simple.JSONObject toMap() {
        final org.json.simple.JSONObject data = new org.json.simple.JSONObject();

        data.put("id", id);
        data.put("addressFrom", addressFrom);
        data.put("addressFromNote", addressFromNote);
        data.put("note", note);
        data.put("carKind", carKind);

        // Options are written in the fixed order woman, reserved, outOfTown, whatever their order
        // on input.
        final ArrayList<String> options = new ArrayList<>();
        if (womanOnly) {
            options.add("woman");
        }
        if (reserved) {
            options.add("reserved");
        }
        if (outOfTown) {
            options.add("outOfTown");
        }
        data.put("options", options);

        // The list objects themselves go into the map, not copies, so later changes to them show
        // in the returned map.
        data.put("addressesTo", addressesTo);
        data.put("carOptions", carOptions);

        return data;
    }
}
