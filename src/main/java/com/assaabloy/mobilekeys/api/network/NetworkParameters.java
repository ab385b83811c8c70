/*
 * Immutable pair of millisecond timeouts for network reader connections, read back through plain
 * accessors.
 */
package com.assaabloy.mobilekeys.api.network;

/**
 * Timeouts, in milliseconds, of the connection to a network reader.
 */
public class NetworkParameters {
    private final int connectionTimeout;
    private final int packetTimeout;

    /**
     * The values are not checked, so zero or negative values pass through unchanged.
     */
    public NetworkParameters(int connectionTimeout, int packetTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.packetTimeout = packetTimeout;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int packetTimeout() {
        return packetTimeout;
    }
}
