/*
 * Defines two read-only configuration views with no behaviour of their own. The outer interface
 * gives a scanner Android ScanFilter.Builder and ScanSettings objects, vendor advertisement bytes
 * keyed by int, UUID pairs keyed by int, RSSI sensitivity, scan mode, and cleanup and timeout
 * intervals. The nested Settings lists scan timing, connection limits, feature flags and device
 * identity strings; BleScanner reads its scan delay.
 */
package app.crypto;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the central scanners read: the readers' service UUIDs, RSSI and scan settings, cleanup and timeouts.
 */
public interface ScanConfig {
    SparseArray<byte[]> defaultAdvertisementVendorData();
    Map<Integer, UuidPair> lockServiceCodeUuids();
    RssiSensitivity rssiSensitivity();
    ScanMode scanMode();
    long scanCleanupInterval();
    long scanTimeout();
    ScanFilter.Builder scanFilterBuilder();
    ScanSettings scanSettings();

    /**
     * Scanning and connection settings of the older scanner (app.crypto.BleScanner); getScanDelayMs is in
     * milliseconds and getTimeoutSeconds in seconds.
     */
    interface Settings {
        int getTimeoutSeconds();

        /**
         * BleScanner waits this long before retrying a start when a scan is already running, and
         * ten times as long when BLE permission is missing.
         */
        long getScanDelayMs();

        int getScanInterval();

        int getScanWindow();

        int getMinRssi();

        int getMaxConnections();

        boolean isSecureEnabled();

        Set<OpeningType> getOpeningTypes();

        List<Integer> getSupportedCodes();

        boolean isLegacyMode();

        boolean isBackgroundScanEnabled();

        boolean isAutoConnect();

        int getChannelCount();

        String getLocale();

        boolean isDebugMode();

        int getMaxPacketSize();

        String getProductId();

        String getFirmwareVersion();

        String getSerialNumber();

        String getManufacturerName();

        String getDeviceName();

        int getRetryCount();

        int getTxPower();
    }
}
