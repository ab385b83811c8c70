package com.assaabloy.mobilekeys.api.ble;

/**
 * Ways a reader can be opened; a reader advertises those it supports as bits of its flag byte.
 */
public enum OpeningType {
    /**
     * Each mask is a distinct single bit, so one flag byte can carry any mix; 0x05 means PROXIMITY
     * and SEAMLESS.
     */
    PROXIMITY(0x01),
    PROXIMITY_ENHANCED(0x02),
    SEAMLESS(0x04),
    MOTION(0x08);

    private final int supportedBitMask;

    OpeningType(int supportedBitMask) {
        this.supportedBitMask = supportedBitMask;
    }

    public int supportedBitMask() {
        return supportedBitMask;
    }
}
