package com.assaabloy.mobilekeys.api;

/**
 * A value the application hands to the endpoint setup, such as its push id.
 */
public class ApplicationProperty {
    /**
     * PUSH_ID is the only key; each property pairs it with a string that is stored unchecked.
     */
    public enum Key {
        PUSH_ID
    }

    private final Key key;
    private final String value;

    public ApplicationProperty(Key key, String value) {
        this.key = key;
        this.value = value;
    }

    public Key key() {
        return key;
    }

    public String value() {
        return value;
    }
}
