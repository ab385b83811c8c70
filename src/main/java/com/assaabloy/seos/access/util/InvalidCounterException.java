package com.assaabloy.seos.access.util;

/**
 * A cryptogram was made with another counter than the expected one.
 */
public class InvalidCounterException extends SeosException {
    private final short counter;

    public InvalidCounterException(short counter) {
        super("Cryptogram made with counter " + counter);
        this.counter = counter;
    }

    public short counter() {
        return counter;
    }
}
