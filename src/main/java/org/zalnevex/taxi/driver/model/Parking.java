/*
 * Holds a parking entry with id, name, count and position from a data map. The no-argument
 * constructor leaves the fields unset for manual filling.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class Parking {
    public int id;
    public String name;
    public int count;
    public int position;

    public Parking() {
    }

    public Parking(Object data) {
        id = DriverUtils.getIntOrZero(data, "id");
        name = DriverUtils.getStringOrEmpty(data, "name");
        count = DriverUtils.getIntOrZero(data, "count");
        position = DriverUtils.getIntOrZero(data, "position");
    }
}
