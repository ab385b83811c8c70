package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Auto-regressive moving average of the samples: each new sample moves the value by the given
 * weight. The filter forgets its value when no sample came for the given time, so a reader seen
 * again starts afresh.
 */
public class AmnesiacArmaSignalFilter implements SignalFilter {
    private final double weight;
    private final long memoryMillis;
    private double value;
    private long lastSampleTime;
    private boolean hasValue;

    public AmnesiacArmaSignalFilter(double weight, long memoryMillis) {
        this.weight = weight;
        this.memoryMillis = memoryMillis;
    }

    /**
     * Synchronized so that value, hasValue and lastSampleTime always change together.
     */
    @Override
    public synchronized double filter(int rssi) {
        long now = System.currentTimeMillis();
        // A gap longer than memoryMillis restarts from the raw sample; a gap of exactly
        // memoryMillis still smooths.
        if (!hasValue || now - lastSampleTime > memoryMillis) {
            value = rssi;
            hasValue = true;
        } else {
            // Example with weight 0.6: a value of -70 and a sample of -60 give -70 + 0.6 * 10 =
            // -64.
            value = value + weight * (rssi - value);
        }
        lastSampleTime = now;
        return value;
    }
}
