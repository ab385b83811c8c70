package com.assaabloy.seos.access.util;

/**
 * A cryptogram was made with another counter than the expected one.
 */
public class InvalidCounterException extends SeosException {
    public InvalidCounterException(short counter) {
        // The short prints signed: 0xFFFF shows as -1.
        super("Cryptogram made with counter " + counter);
    }
}
