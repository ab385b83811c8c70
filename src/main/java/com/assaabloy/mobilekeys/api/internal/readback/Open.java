package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * Opens a readback session for one key of one endpoint.
 */
public class Open {
    private final String readerId;
    private final String endpointId;

    /**
     * Both identifiers are kept as given; neither is checked for null.
     */
    public Open(String readerId, String endpointId) {
        this.readerId = readerId;
        this.endpointId = endpointId;
    }
}
