package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A key-management command of the server, with the commands (hex) to run on the secure element.
 */
public class SeosCommand {
    private SeosCommandType seosCommandType;
    private String commandId;
    /**
     * This stays 0 when the server sends no interval.
     */
    private long pollIntervalMillis;
    /**
     * This may be null when the server sends no commands, since nothing here sets a default.
     */
    private List<String> snmpApdus;

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public String getCommandId() {
        return commandId;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
