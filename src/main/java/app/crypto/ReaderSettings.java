package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

import java.util.List;
import java.util.Set;

/**
 * The settings of the reader that the peripheral role plays ({@link ReaderScanSettings}): its name, ids, signal
 * levels and the opening types it offers.
 */
public interface ReaderSettings {
    int getVersion();

    String getAlias();

    String getLabel();

    String getLocalName();

    boolean isSecure();

    List<Integer> getIds();

    int getMinRssi();

    String getDeviceName();

    boolean isConnectable();

    int getRetryCount();

    String getKeyName();

    /**
     * A Set, so each opening type is offered at most once.
     */
    Set<OpeningType> getOpeningTypes();

    int getPriority();

    long getScanIntervalMillis();

    boolean isFilterDuplicates();

    int getTxPower();

    int getMode();

    boolean isLegacy();

    int getSensitivity();

    int getSegmentLength();

    String getVersionTag();

    boolean isPaired();

    int getRssi();
}
