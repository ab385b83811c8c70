package com.assaabloy.mobilekeys.api.ble;

/**
 * What starts an opening, and over which link it goes.
 */
public abstract class OpeningTrigger {

    /**
     * BLE_AND_NETWORK lets a reader be opened over either link.
     */
    public enum ConnectionMode {
        BLE_ONLY,
        NETWORK_ONLY,
        BLE_AND_NETWORK
    }

    /**
     * Decides whether a reader that can be reached over the network is opened that way.
     */
    public interface NetworkCondition {
        /**
         * Asked only for readers that can be reached over the network; true opens that reader over
         * the network.
         */
        boolean shoudlUseNetwork(Reader reader);
    }

    private final ConnectionMode connectionMode;
    private final NetworkCondition networkCondition;
    /**
     * When true, an opening that fails over the network is then tried over BLE.
     */
    private final boolean failedNetworkShouldFallbackToBle;

    protected OpeningTrigger(ConnectionMode connectionMode, NetworkCondition networkCondition,
                             boolean failedNetworkShouldFallbackToBle) {
        this.connectionMode = connectionMode;
        this.networkCondition = networkCondition;
        this.failedNetworkShouldFallbackToBle = failedNetworkShouldFallbackToBle;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /** @return the condition, or null when every such reader is opened over the network */
    public NetworkCondition getNetworkCondition() {
        return networkCondition;
    }

    public boolean failedNetworkShouldFallbackToBle() {
        return failedNetworkShouldFallbackToBle;
    }
}
