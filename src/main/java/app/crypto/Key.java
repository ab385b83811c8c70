package app.crypto;

/**
 * A key object of the card's crypto API (the DES/AES, RSA, DSA and EC keys that CipherFactory builds): it can be used
 * once all its parts are set.
 */
public interface Key {
    /**
     * False while any part of the key is still unset.
     */
    boolean isInitialized();
}
