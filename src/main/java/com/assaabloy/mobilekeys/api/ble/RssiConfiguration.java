/*
 * Holds four advertised signal levels as immutable ints; three of them have accessors.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The signal levels a reader advertises for its opening distances.
 */
public class RssiConfiguration {
    private final int near;
    private final int tx;
    private final int far;
    private final int immediate;

    /**
     * The argument order is near, tx, far, immediate, so callers passing levels in another order
     * silently swap them.
     */
    public RssiConfiguration(int near, int tx, int far, int immediate) {
        this.near = near;
        this.tx = tx;
        this.far = far;
        this.immediate = immediate;
    }

    public int near() {
        return near;
    }

    public int far() {
        return far;
    }

    public int immediate() {
        return immediate;
    }
}
