/*
 * Pairs a reader with what happened to its visibility, so one event type covers all three changes.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * A reader came into range, changed, or went out of range.
 */
public class ReaderVisibilityEvent {

    public enum Visibility {
        APPEARED,
        UPDATED,
        DISAPPEARED
    }

    private final Reader reader;
    private final Visibility visibility;

    /**
     * Private, so events come only from the three factories below. Each factory fixes the
     * visibility, and the reader is stored as given, null included.
     */
    private ReaderVisibilityEvent(Reader reader, Visibility visibility) {
        this.reader = reader;
        this.visibility = visibility;
    }

    public static ReaderVisibilityEvent readerAppeared(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.APPEARED);
    }

    public static ReaderVisibilityEvent readerUpdated(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.UPDATED);
    }

    public static ReaderVisibilityEvent readerDisappeared(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.DISAPPEARED);
    }
}
