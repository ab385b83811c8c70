/*
 * Read-only settings the peripheral role builds its advertising from: service indices that each
 * get their own connectable advertisement, plus radio mode and power, the identifiers in hex, the
 * manufacturer and service data layout, and whether the broadcast is on.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

import java.util.List;
import java.util.Set;

/**
 * What the peripheral role advertises: one connectable advertisement per service index, and the optional broadcast.
 */
public interface AdvertiserConfig {
    String getDeviceName();

    List<Integer> getServiceIndices();

    int getAdvertiseMode();

    int getTxPowerLevel();

    String getServiceUuidBase();

    String getServiceUuidHex();

    String getIdHex();

    boolean hasManufacturerData();

    int getManufacturerId();

    Set<OpeningType> getDataSet();

    int getVersion();

    int getFlags();

    int getPowerOffset();

    int getSeedOffset();

    boolean isDeviceNameIncluded();

    boolean isTxPowerIncluded();

    boolean isServiceDataIncluded();

    int getServiceDataId();

    int getManufacturerDataLength();

    boolean isBroadcastEnabled();
}
