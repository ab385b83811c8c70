package com.ixvobex.smartphone_key.connection.scan;

/**
 * A Bluetooth LE scan that reports each advertisement it sees; stopping it twice is harmless.
 */
public interface ScanController {
    void startScan();

    /**
     * Ends the reports started by startScan.
     */
    void stopScan();
}
