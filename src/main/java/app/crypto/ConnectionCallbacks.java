/*
 * Callbacks for a reader connection's start, session-state changes and end, plus a factory for
 * each connected reader's SessionListener.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface ConnectionCallbacks {

    void onConnectionStarted();

    void onSessionChanged(ConnectedDevice reader, SessionState sessionState);

    void onSessionState(SessionState sessionState);

    void onConnectionEnded();

    SessionListener createSessionListener(ConnectedDevice reader);
}
