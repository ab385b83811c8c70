package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A simple data object class that holds smoothed RSSI data and a {@link Reader} object.
 * RSSI data consists of 1) current RSSI value and 2) RSSI history.
 *
 */
public class ReaderScanResult extends Reader {
    private final int rawRssiValue;
    private final int filteredRssi;
    private final long lastScanTime;
    private final Collection<Long> history;
    private final Movement movementState;


    public ReaderScanResult(int filteredRssi, int rawRssi, long scanTime, String readerId, String name, CredentialEntry encryptedData, Movement movementState, Collection<Long> elements) {
        super(readerId, name, encryptedData);
        this.filteredRssi = filteredRssi;
        this.rawRssiValue = rawRssi;
        this.lastScanTime = scanTime;
        this.movementState = movementState;
        this.history = Collections.unmodifiableCollection(new ArrayList<>(elements));
    }

    /**
     * @return the movement of the reader
     */
    @Override
    public Movement getMovement() {
        return movementState;
    }

    /**
     * @return timestamp of the last scan
     */
    @Override
    public long lastScanTimeStamp() {
        return lastScanTime;
    }

    /**
     * @return The most recent RSSI value that the scanner could find
     */
    @Override
    public int rawRssi() {
        return rawRssiValue;
    }

    /**
     * @return The smoothed RSSI value
     */
    @Override
    public int rssi() {
        return filteredRssi;
    }

    /**
     * @return The scan history
     */
    @Override
    public Collection<Long> scanHistory() {
        return history;
    }
}
