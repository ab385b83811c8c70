/*
 * Callbacks for a session's open, close and data events, plus connection status.
 */
package app.crypto;

public interface SessionHandler {
    void onOpen(CapabilityProvider provider);
    void onClose(CapabilityProvider provider);
    void onData(CapabilityProvider provider);

    boolean isConnected();
}
