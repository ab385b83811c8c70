package app.crypto;

/**
 * Hears whether the connectable advertising and the broadcast started, failed or stopped.
 */
public interface AdvertiserListener {
    void onConnectableStarted();

    void onConnectableFailed();

    void onConnectableStopped();

    /**
     * The broadcast callbacks report only the optional broadcast, separately from the connectable
     * advertising.
     */
    void onBroadcastStarted();

    void onBroadcastFailed();

    void onBroadcastStopped();
}
