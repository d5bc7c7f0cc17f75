/*
 * Holds a feedback entry read once from a data map. It keeps the yes and no vote counts, the
 * category, date and text fields, status and type each with a display form, and the author's name
 * and id.
 */
package org.zalnevex.taxi.driver.model;

import org.zalnevex.taxi.driver.DriverUtils;

public class Feedback {
    public int id;

    public int yesCount;
    public int noCount;

    public String category;
    public String date;
    public String description;
    public String authorFullName;
    public String shortDescription;

    /**
     * status and type hold raw values, while statusDisplay and typeDisplay come from their own
     * keys. Nothing here derives one from the other.
     */
    public String status;
    public String statusDisplay;

    public String type;
    public String typeDisplay;
    public int authorId;

    public Feedback(Object data) {
        id = DriverUtils.getIntOrZero(data, "id");

        yesCount = DriverUtils.getIntOrZero(data, "yesCount");
        noCount = DriverUtils.getIntOrZero(data, "noCount");

        category = DriverUtils.getStringOrEmpty(data, "category");
        date = DriverUtils.getStringOrEmpty(data, "date");
        description = DriverUtils.getStringOrEmpty(data, "description");
        authorFullName = DriverUtils.getStringOrEmpty(data, "authorFullName");
        shortDescription = DriverUtils.getStringOrEmpty(data, "shortDescription");

        status = DriverUtils.getStringOrEmpty(data, "status");
        statusDisplay = DriverUtils.getStringOrEmpty(data, "statusDisplay");

        type = DriverUtils.getStringOrEmpty(data, "type");
        typeDisplay = DriverUtils.getStringOrEmpty(data, "typeDisplay");
        authorId = DriverUtils.getIntOrZero(data, "authorId");
    }
}
