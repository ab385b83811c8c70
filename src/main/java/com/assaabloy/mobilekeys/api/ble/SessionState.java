package com.assaabloy.mobilekeys.api.ble;

/**
 * State of a BLE session with a reader.
 */
public enum SessionState {
    CONNECTING,
    CONNECTED,
    REQUEST_CONNECTION_PRIORITY,
    REQUESTING_MTU_UPDATE,
    MTU_UPDATED,
    DISCOVERING,
    DISCOVERED,
    SUBSCRIBING,
    SUBSCRIBED,
    TRANSMIT,
    RECEIVE,
    UNSUBSCRIBED,
    /**
     * TIMEOUT, DISCONNECTED and CLOSED end a session; DISCONNECTING does not.
     */
    TIMEOUT(true),
    DISCONNECTING,
    DISCONNECTED(true),
    CLOSED(true);

    public final boolean isFinal;

    SessionState() {
        this(false);
    }

    SessionState(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * A link that drops while it is still being set up may be tried again.
     */
    public boolean canReconnect() {
        // A link that drops once CONNECTED, or later, is not retried.
        return this == CONNECTING;
    }
}
