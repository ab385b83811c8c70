package com.assaabloy.mobilekeys.api.ble;

import app.crypto.CredentialEntry;
import app.crypto.PooledPacket;
import app.crypto.RssiTracker;
import app.crypto.ScannedDevice;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

/**
 * A reader seen by the scanner: a scanned device with what its advertisement tells of it.
 */
public abstract class Reader extends ScannedDevice {

    /** The reader's latest advertisement record. */
    protected CredentialEntry credentialEntry;

    protected Reader(String address, String name, CredentialEntry descriptor) {
        super(address, name, descriptor);
        // Set in both constructors and on every update, so it always holds the latest
        // advertisement record.
        this.credentialEntry = descriptor;
    }

    protected Reader(String address, String name, CredentialEntry descriptor, SignalFilter signalFilter) {
        super(address, name, descriptor, signalFilter);
        this.credentialEntry = descriptor;
    }

    @Override
    public void updateFrom(PooledPacket packet, CredentialEntry descriptor, RssiSensitivity sensitivity) {
        // super runs first, so the record here changes only after the scanned device's own state
        // has been updated.
        super.updateFrom(packet, descriptor, sensitivity);
        this.credentialEntry = descriptor;
    }

    /** @return the tracker of the reader's signal */
    protected final RssiTracker getRssiTracker() {
        return getSignalTracker();
    }

    /** @return the movement measured by the scanned device */
    protected final Movement getMeasuredMovement() {
        return super.getMovement();
    }

    public boolean isEnhancedTapSupported() {
        // Reflects what the reader advertises, not whether the app has enabled PROXIMITY_ENHANCED.
        return credentialEntry.getCredentials().supportsOpeningType(OpeningType.PROXIMITY_ENHANCED);
    }

    /**
     * The advertisement record carries no NFC preference.
     */
    public boolean isNfcTapPreferred() {
        return false;
    }

    /**
     * The advertisement record carries no network address, so no reader seen over BLE is reached over the network.
     */
    public String networkAddress() {
        return null;
    }

    /**
     * Always false unless a subclass overrides networkAddress, because the base version returns
     * null.
     */
    public boolean isNetworkSupported() {
        return networkAddress() != null;
    }

    @Override
    public abstract Movement getMovement();

    public abstract long lastScanTimeStamp();

    public abstract int rawRssi();

    public abstract int rssi();

    public abstract Collection<Long> scanHistory();
}
