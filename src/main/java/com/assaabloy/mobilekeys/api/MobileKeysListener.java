package com.assaabloy.mobilekeys.api;

/**
 * Hears of changes of the endpoint (bit 1 of the change type) and of its keys (bit 2).
 */
public interface MobileKeysListener {
    /**
     * Test the change type with masks 1 and 2; a value of 3 means both the endpoint and its keys
     * changed.
     */
    void onMobileKeysChanged(int changeType);
}
