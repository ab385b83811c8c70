package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/**
 * A channel to a reader that sends commands to the endpoint and takes its answers.
 */
public interface SeosResource extends Closeable {
    void open();

    /** The reader's next command, or null when it has no more. */
    ApduCommand read();

    void write(ApduResult result);

    /**
     * Narrowed from Closeable so that callers need not catch IOException.
     */
    @Override
    void close();
}
