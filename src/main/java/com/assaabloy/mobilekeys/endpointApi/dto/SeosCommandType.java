package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Kind of a key-management command of the server.
 */
public enum SeosCommandType {
    ISSUE,
    REVOKE,
    UPDATE,
    POLL,
    UNINSTALL
}
