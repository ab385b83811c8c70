/*
 * Interface for a channel that handshakes, encrypts payloads and reports its state.
 */
package app.crypto;

/**
 * Secure channel.
 */
public interface SecureChannel {
    byte[] encrypt(byte[] payload);

    void close();

    int getMtu();

    boolean isEstablished();

    boolean isHandshaking();

    byte[] startHandshake();

    String getSessionId();
}
