package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

import java.util.List;
import java.util.Set;

/**
 * Scanning and connection settings; getScanDelayMs is in milliseconds and getTimeoutSeconds in
 * seconds.
 */
public interface ScanConfig {
    int getTimeoutSeconds();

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
