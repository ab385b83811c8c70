package com.assaabloy.mobilekeys.api;

import java.io.Closeable;

/**
 * A channel to a reader that sends commands to the endpoint and takes its answers.
 */
public interface SeosResource extends Closeable {
    void open();

    @Override
    void close();
}
