package com.assaabloy.mobilekeys.api;

/**
 * Parameters of the analytics events; the custom value is sent with each event when set.
 */
public class EventParameters {
    private final Object customEventValue;

    /**
     * May be null, which is how MobileKeysApi builds it; no custom value is then sent with events.
     */
    public EventParameters(Object customEventValue) {
        this.customEventValue = customEventValue;
    }

    public Object customEventValue() {
        return customEventValue;
    }
}
