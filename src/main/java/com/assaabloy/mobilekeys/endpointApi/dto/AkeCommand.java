package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * Setup command carrying the commands (hex) of the key exchange with the secure element.
 */
public class AkeCommand extends SetupCommand {
    /**
     * This stays null when the server's message has no commands, so callers must handle a null
     * list.
     */
    private List<String> commands;
    private boolean keepSession;

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
