package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Setup command telling the endpoint to ask again after a while.
 */
public class PollForMoreData extends SetupCommand {
    /**
     * This stays 0 when the server sends no interval; the unit is milliseconds.
     */
    private long pollIntervalMillis;

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
