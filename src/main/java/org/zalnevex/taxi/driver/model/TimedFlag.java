/*
 * Pairs an int and a boolean with the device time in milliseconds at construction.
 */
package org.zalnevex.taxi.driver.model;

public class TimedFlag {
    public int value;
    public boolean flag;
    public long createdAt;

    public TimedFlag(int value, boolean flag) {
        this.value = value;
        this.flag = flag;
        this.createdAt = System.currentTimeMillis();
    }
}
