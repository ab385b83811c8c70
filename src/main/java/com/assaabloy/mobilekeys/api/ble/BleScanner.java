package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * The central side: scans for readers and opens them over BLE or the network.
 */
public interface BleScanner {
    List<Reader> listReaders();

    void open(Reader reader, OpeningType openingType);

    /**
     * The network form of open; closeConnection is given by the caller on each call.
     */
    void openNetwork(Reader reader, OpeningType openingType, boolean closeConnection);

    ScanConfiguration getScanConfiguration();

    ReaderConnectionListener getReaderConnectionListener();
}
