package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Whether the endpoint carried out a server command.
 */
public enum CommandStatus {
    /**
     * There are only two outcomes, so a partly carried-out command has to be reported as FAILED.
     */
    OK,
    FAILED
}
