/*
 * Maps the lock's battery state code to an enum constant and back. getFromValue turns codes 0 to 4
 * into their states, and any other code becomes BATTERY_UNKNOWN, whose own value is 0xFF.
 */
package com.ixvobex.smartphone_key.ble.model;

/** Stores the state of the battery in the Lock. */
public enum BatteryStatus {
    BATTERY_OK(0),
    BATTERY_LOW(1),
    BATTERY_VERY_LOW(2),
    BATTERY_REMOVED(3),
    BATTERY_NEW(4),
    BATTERY_UNKNOWN(0xFF);

    private int value;

    BatteryStatus(int value) {
        this.value = value;
    }

    /** Get enum value from the received value */
    public static BatteryStatus getFromValue(int value) {
        switch (value) {
            case 0:
                return BATTERY_OK;
            case 1:
                return BATTERY_LOW;
            case 2:
                return BATTERY_VERY_LOW;
            case 3:
                return BATTERY_REMOVED;
            case 4:
                return BATTERY_NEW;
            default:
                // Codes 5 and 255 both land here, so getFromValue(BATTERY_UNKNOWN.getValue())
                // round-trips to BATTERY_UNKNOWN.
                return BATTERY_UNKNOWN;
        }
    }

    public int getValue() {
        return value;
    }
}
