package app.crypto;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public interface ScanConfig {
    SparseArray<byte[]> defaultAdvertisementVendorData();
    Map<Integer, UuidPair> lockServiceCodeUuids();
    RssiSensitivity rssiSensitivity();
    ScanMode scanMode();
    long scanCleanupInterval();
    long scanTimeout();
    ScanFilter.Builder scanFilterBuilder();
    ScanSettings scanSettings();
}
