/*
 * Immutable record of one card-emulation connection event: the connection, the event type, an int
 * reason and an info type, all stored exactly as passed.
 */
package com.assaabloy.mobilekeys.api.hce;

import app.crypto.ReaderConnection;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * An NFC (card emulation) reader connection opened, closed (with the deactivation reason) or reported information.
 */
public class HceConnectionEvent {
    private final ReaderConnection connection;
    private final ReaderConnectionEventType type;
    /**
     * Kept as a raw int; this class gives it no meaning and does no checking.
     */
    private final int reason;
    private final ReaderConnectionInfoType infoType;

    /**
     * There is no validation, so any combination, such as an OPENED type with a reason, is
     * accepted as given.
     */
    public HceConnectionEvent(ReaderConnection connection, ReaderConnectionEventType type, int reason,
                              ReaderConnectionInfoType infoType) {
        this.connection = connection;
        this.type = type;
        this.reason = reason;
        this.infoType = infoType;
    }
}
