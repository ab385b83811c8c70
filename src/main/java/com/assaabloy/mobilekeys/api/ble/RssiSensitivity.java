package com.assaabloy.mobilekeys.api.ble;

/**
 * Offset added to measured signal strengths, to make up for a phone model's antenna.
 */
public enum RssiSensitivity {
    /**
     * The offset is added to readings: -70 with HIGH counts as -65.
     */
    LOW(-5),
    NORMAL(0),
    HIGH(5);

    private final int value;

    RssiSensitivity(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
