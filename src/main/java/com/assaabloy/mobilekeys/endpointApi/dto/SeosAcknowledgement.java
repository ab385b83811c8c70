/*
 * The endpoint's reply to a key-management command: the command's outcome and the hex response
 * APDUs gathered while running it.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The endpoint's answer to a key-management command.
 */
public class SeosAcknowledgement {
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    /**
     * Returns this so that a reply can be built in one chain, for example new
     * SeosAcknowledgement().withCommandStatus(OK).withResponseApdus(list).
     */
    public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
        return this;
    }

    /**
     * Plain setter with no return, for changing the status after the reply is built.
     */
    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }
}
