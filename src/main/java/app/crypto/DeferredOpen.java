/*
 * Runs later as a task and asks the owner to open the reader with the stored opening type, but
 * only if opening was requested and the reader is not yet connected when the task runs.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

public final class DeferredOpen implements Runnable {

    public final BleOpeningController owner;
    public final boolean shouldOpen;
    public final Reader reader;
    public final OpeningType openingType;

    public DeferredOpen(BleOpeningController owner, boolean shouldOpen, Reader reader,
                        OpeningType openingType) {
        super();
        this.owner = owner;
        this.shouldOpen = shouldOpen;
        this.reader = reader;
        this.openingType = openingType;
    }

    @Override
    public final void run() {
        // The connection check happens at run time rather than at construction, so a reader that
        // connected while this task waited is not opened a second time.
        if (!owner.isReaderConnected(reader) && shouldOpen) {
            owner.open(reader, openingType);
        }
    }
}
