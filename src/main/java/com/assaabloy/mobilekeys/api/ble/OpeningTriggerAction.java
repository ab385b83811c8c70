/*
 * Pairs a reader with the opening type chosen for it. Opening a reader is the only action, so
 * action() returns the same constant whatever the fields hold.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The decision to open one reader in one way.
 */
public class OpeningTriggerAction {

    public enum Action {
        OPEN_READER
    }

    private final Reader reader;
    private final OpeningType openingType;

    public OpeningTriggerAction(Reader reader, OpeningType openingType) {
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(reader, openingType);
    }

    public Action action() {
        return Action.OPEN_READER;
    }

    public Reader reader() {
        return reader;
    }

    public OpeningType openingType() {
        return openingType;
    }

    public String getReaderAddress() {
        // A null reader gives a null address instead of throwing, so BleSessionReport can still
        // log an action that has no reader.
        return reader == null ? null : reader.address();
    }
}
