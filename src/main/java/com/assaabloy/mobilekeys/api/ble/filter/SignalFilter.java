package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Smooths a stream of signal strength samples.
 */
public interface SignalFilter {
    /**
     * Stateful: each result depends on earlier calls, so use one filter per signal source.
     */
    double filter(int rssi);
}
