package com.assaabloy.mobilekeys.api.secureelement;

/**
 * A connection to the secure element that holds the Seos application and its keys.
 */
public interface SecureElementConnection {

    enum UninstallResult {
        OK,
        FAILED,
        ASYNCHRONOUS
    }

    void open();

    void close();

    boolean isConnectionOpen();

    String getName();

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean removeVault();

    boolean requiresSelectAid();

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);
}
