package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Hears that the content of the secure element changed.
 */
public interface SecureElementListener {
    /**
     * Listeners are added through SecureElementConnection.registerListener and are told after the
     * content changes.
     */
    void onSecureElementChange();
}
