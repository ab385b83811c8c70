/*
 * Callback interface with one no-argument method per state: connecting, connected, disconnecting,
 * disconnected.
 */
package app.crypto;

public interface ConnectionStateListener {
    void onConnecting();

    void onConnected();

    void onDisconnecting();

    void onDisconnected();
}
