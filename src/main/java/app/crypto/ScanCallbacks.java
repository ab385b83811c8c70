package app.crypto;

/**
 * What a central scanner reports: scanning started or stopped, and each advertisement packet it received.
 */
public interface ScanCallbacks {
    void onScanStarted();

    void stopScanning();

    /**
     * Called once for each advertisement packet received while scanning runs.
     */
    void onScanReceived(PooledPacket packet);
}
