/*
 * Maps each enum constant to its JCA transformation string, which callers read through name.
 */
package com.alrivo.smartLockModule.encoding;

/** JCA cipher transformations. */
public enum Padding {
    AES_ECB_NoPadding("AES/ECB/NoPadding");

    public final String name;

    Padding(String name) {
        this.name = name;
    }
}
