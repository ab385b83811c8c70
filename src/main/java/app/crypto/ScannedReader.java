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
        return bы044Bыы044B044B.getCredentials().getCommunicationProfileVersion();
    }

    public ReaderScanResult snapshot() {
        ReaderScanResult readerScanResult = new ReaderScanResult(b0437зз043704370437().getSmoothedRssi(), b0437зз043704370437().getLastRssi(), b0437зз043704370437().getLastTimestamp(), address(), getName(), bы044Bыы044B044B, bззз043704370437(), b0437зз043704370437().getTimestamps());
        return readerScanResult;
    }

    @Override
    public Movement getMovement() {
        return bззз043704370437();
    }

    @Override
    public long lastScanTimeStamp() {
        return b0437зз043704370437().getLastTimestamp();
    }

    @Override
    public int rawRssi() {
        return b0437зз043704370437().getLastRssi();
    }

    @Override
    public int rssi() {
        return b0437зз043704370437().getSmoothedRssi();
    }

    @Override
    public Collection<Long> scanHistory() {
        return b0437зз043704370437().getTimestamps();
    }
}
