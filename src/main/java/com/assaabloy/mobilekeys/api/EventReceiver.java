package com.assaabloy.mobilekeys.api;

/**
 * Receives the SDK's events.
 */
public interface EventReceiver {
    /**
     * The event is untyped; receivers must check its runtime class themselves.
     */
    void onEvent(Object event);
}
