package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * Generalizes ADPU processing routines of BLE sessions.
 */
public interface SessionListener {

    /**
     * Indicates if data channel is ready to send or receive data
     * @return {@code true} if connection completed and data channel is ready
     */
    boolean isConnected();
    /**
     * Informs caller if it may take another portion of outgoing data.
     * @return {@code true} if more outgoing data is available
     */
    boolean canSendNext();

    /**
     * Schedules sending pending data.
     */
    void sendPending();

    /**
     * Configures incoming data channel.
     * @param device Associated Bluetooth device
     * @return {@code true} if a connection has been set up or the same device is already served
     */
    boolean connect(Device device);

    /**
     * Provides next outgoing data piece to put into a data pipe
     * @return byte array data portion to deliver, or {@code null} if there is none
     */
    byte[] getOutgoingData();

    /**
     * Pipeline for incoming frames.
     * 
     * @param data incoming message
     */
    void onDataReceived(byte[] data);

    public boolean hasFollowUp();

    /**
     * Notifies protocol that the session is closed.
     */
    public void onSessionClosed();
    
    public void onMtuChanged(int mtu);

}
