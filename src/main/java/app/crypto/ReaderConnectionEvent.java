package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * What the BLE controllers post on the EventBus when a reader connection opens, fails or closes.
 */
public final class ReaderConnectionEvent {

    public enum Kind {OPENED, FAILED, CLOSED}

    private final Kind kind;
    private final Reader reader;
    private final OpeningType openingType;
    private final OpeningStatus openingStatus;
    private final OpeningResult openingResult;

    private ReaderConnectionEvent(Kind kind, Reader reader, OpeningType openingType, OpeningStatus openingStatus,
                                  OpeningResult openingResult) {
        this.kind = kind;
        this.reader = reader;
        this.openingType = openingType;
        this.openingStatus = openingStatus;
        this.openingResult = openingResult;
    }

    public static ReaderConnectionEvent opened(Reader reader, OpeningType openingType) {
        return new ReaderConnectionEvent(Kind.OPENED, reader, openingType, null, null);
    }

    public static ReaderConnectionEvent failed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        return new ReaderConnectionEvent(Kind.FAILED, reader, openingType, openingStatus, null);
    }

    public static ReaderConnectionEvent closed(Reader reader, OpeningResult openingResult) {
        return new ReaderConnectionEvent(Kind.CLOSED, reader, openingResult.getOpeningType(),
                openingResult.getOpeningStatus(), openingResult);
    }

    public Kind getKind() {
        return kind;
    }

    public Reader getReader() {
        return reader;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public OpeningResult getOpeningResult() {
        return openingResult;
    }
}
