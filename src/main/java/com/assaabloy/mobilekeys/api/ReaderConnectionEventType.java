package com.assaabloy.mobilekeys.api;

/**
 * Kind of a reader-connection event.
 */
public enum ReaderConnectionEventType {
    OPENED,
    CLOSED,
    /**
     * INFO reports extra details (see ReaderConnectionInfoType) without opening or closing
     * anything.
     */
    INFO
}
