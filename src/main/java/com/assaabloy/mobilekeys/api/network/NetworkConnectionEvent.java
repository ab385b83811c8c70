/*
 * Immutable event about a network reader connection, identified by a string tag. The private
 * constructor leaves three factories, each of which fixes the event type.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * A connection to a network reader opened, closed or reported something.
 */
public class NetworkConnectionEvent {
    private final String tag;
    private final ReaderConnectionEventType type;
    private final ReaderConnectionInfoType infoType;

    private NetworkConnectionEvent(String tag, ReaderConnectionEventType type, ReaderConnectionInfoType infoType) {
        this.tag = tag;
        this.type = type;
        this.infoType = infoType;
    }

    /**
     * Open and close events carry no extra detail, so both use INFO_NO_INFO.
     */
    public static NetworkConnectionEvent connectionOpened(String tag) {
        return new NetworkConnectionEvent(tag, ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    public static NetworkConnectionEvent connectionClosed(String tag) {
        return new NetworkConnectionEvent(tag, ReaderConnectionEventType.CLOSED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * The info type is stored unchecked, so passing INFO_NO_INFO here yields an INFO event with no
     * information.
     */
    public static NetworkConnectionEvent connectionInfo(String tag, ReaderConnectionInfoType infoType) {
        return new NetworkConnectionEvent(tag, ReaderConnectionEventType.INFO, infoType);
    }
}
