/*
 * Copies byte arrays and passes null through, so holders share no bytes with their callers.
 */
package com.assaabloy.seos.access.internal.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }
}
