/*
 * Callbacks for the stages of a connection, ending in error, timeout or completion.
 */
package app.crypto;

public interface ConnectionListener {

    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onError();

    void onTimeout();

    void onCompleted();
}
