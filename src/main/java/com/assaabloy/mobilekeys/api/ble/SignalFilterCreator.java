package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * Gives each reader its own signal filter.
 */
public interface SignalFilterCreator {
    /**
     * Should return a fresh filter on each call; a shared one would mix the samples of different
     * readers.
     */
    SignalFilter createFilter(String address);
}
