/*
 * A server command during endpoint setup, identified by its id, whose type tells the endpoint what
 * to run.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A command of the server during endpoint setup.
 */
public class SetupCommand {

    /**
     * POLL, AKE, CDM or PERSONALIZE; AkeCommand and PollForMoreData carry the extra data of their
     * kinds.
     */
    public enum CommandType {
        POLL,
        AKE,
        CDM,
        PERSONALIZE
    }

    private CommandType commandType;
    private String commandId;

    public CommandType getCommandType() {
        return commandType;
    }

    public String getCommandId() {
        return commandId;
    }
}
