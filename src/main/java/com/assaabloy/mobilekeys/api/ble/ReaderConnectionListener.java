/*
 * Callbacks for the three outcomes of a reader connection: opened, failed with a status, or closed
 * with a result.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Hears how connections to readers go.
 */
public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);
}
