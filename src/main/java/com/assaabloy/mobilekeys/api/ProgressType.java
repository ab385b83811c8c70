package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/**
 * Kind of a step in a key transaction: the server command being carried out.
 */
public enum ProgressType {
    ISSUE,
    REVOKE,
    UPDATE,
    POLL,
    UNINSTALL;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        // Matches by name, so a command type with no constant of the same name throws
        // IllegalArgumentException.
        return valueOf(commandType.name());
    }
}
