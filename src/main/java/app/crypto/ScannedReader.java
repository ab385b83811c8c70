/*
 * Reader subclass whose RSSI, timestamp, history and movement accessors all read the base class's
 * RSSI tracker and measured movement. Its snapshot method copies those values, together with the
 * address, name and credential entry, into a ReaderScanResult. It also reports the communication
 * profile version taken from the credential entry's credentials.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.Collection;

public class ScannedReader extends Reader {
    private static final int LIMIT = 5;
    private int lastRssi;

    public ScannedReader(String address, String name, CredentialEntry descriptor) {
        super(address, name, descriptor);
        this.lastRssi = Integer.MIN_VALUE;
    }

    public ScannedReader(String address, String name, CredentialEntry descriptor, SignalFilter signalFilter) {
        super(address, name, descriptor, signalFilter);
        this.lastRssi = Integer.MIN_VALUE;
    }

    public CommunicationProfileVersion getProfileVersion() {
        return credentialEntry.getCredentials().getCommunicationProfileVersion();
    }

    public ReaderScanResult snapshot() {
        // The values are read once at call time, so later scans change this reader but leave the
        // returned result as it was.
        ReaderScanResult readerScanResult = new ReaderScanResult(getRssiTracker().getSmoothedRssi(), getRssiTracker().getLastRssi(), getRssiTracker().getLastTimestamp(), address(), getName(), credentialEntry, getMeasuredMovement(), getRssiTracker().getTimestamps());
        return readerScanResult;
    }

    @Override
    public Movement getMovement() {
        return getMeasuredMovement();
    }

    @Override
    public long lastScanTimeStamp() {
        return getRssiTracker().getLastTimestamp();
    }

    /**
     * rawRssi gives the tracker's last reading, while rssi gives the smoothed value. A single
     * strong reading can therefore move rawRssi far more than rssi.
     */
    @Override
    public int rawRssi() {
        return getRssiTracker().getLastRssi();
    }

    @Override
    public int rssi() {
        return getRssiTracker().getSmoothedRssi();
    }

    /**
     * The timestamps behind lastScanTimeStamp and scanHistory come from the same tracker, so both
     * accessors report the same scans.
     */
    @Override
    public Collection<Long> scanHistory() {
        return getRssiTracker().getTimestamps();
    }
}
