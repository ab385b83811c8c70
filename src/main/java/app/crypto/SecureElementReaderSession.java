package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementReaderSession implements ReaderSession {

    private static final Logger logger = LoggerFactory.getLogger(SecureElementReaderSession.class);

    private final SecureElementConnection connection;
    private boolean sessionOpen;

    public SecureElementReaderSession(SecureElementConnection connection, byte[] aidBytes, boolean disconnectPreviousTransport) throws IOException {
        this.connection = connection;
        this.connection.select(aidBytes, disconnectPreviousTransport);
        this.sessionOpen = true;
    }

    private void ensureSessionOpen() {
        if (!isSessionOpen()) {
            throw new IllegalStateException(StringDecoder.decodeChars("", '\u00ab', '\u0004'));
        }
    }

    @Override
    public void close() {
        if (sessionOpen) {
            if (this.connection.isConnectionOpen()) {
                connection.close();
            }
            sessionOpen = false;
        }
    }

    @Override
    public boolean isSessionOpen() {
        return sessionOpen && this.connection.isConnectionOpen();
    }

    @Override
    public ApduResult process(ApduCommand apduCommand) {
        ensureSessionOpen();
        ApduResult apduResult;
        try {
            apduResult = connection.send(apduCommand);
        } catch (Exception e) {
            apduResult = new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
        return apduResult;
    }

}
