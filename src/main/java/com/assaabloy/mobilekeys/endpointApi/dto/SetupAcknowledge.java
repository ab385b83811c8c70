/*
 * The endpoint's reply to a setup command: the outcome, and the hex response APDUs it produced.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The endpoint's answer to a setup command.
 */
public class SetupAcknowledge {
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    /**
     * Returns this so that a reply can be created and given its status in one expression; the
     * setters below change it in place.
     */
    public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public void setResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
    }
}
