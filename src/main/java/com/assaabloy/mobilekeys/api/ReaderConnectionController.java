package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import java.util.List;

/**
 * Controls how the device reaches readers: BLE scanning, NFC card emulation and network readers.
 */
public interface ReaderConnectionController {
    int countReaders();

    void disableHce();

    void enableHce();

    void disableNetworkOpeningsViaNfc();

    void enableNetworkOpeningsViaNfc();

    NetworkParameters getNetworkParameters();

    boolean isScanning();

    List<Reader> listReaders();

    void openNetworkReader(String url);

    void openReader(Reader reader, OpeningType type);

    void startForegroundScanning(Notification notification);

    void startScanning();

    void stopScanning();

    ScanConfiguration getScanConfiguration();

    NfcParameters getNfcParameters();
}
