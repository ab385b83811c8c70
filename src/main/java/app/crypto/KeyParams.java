package app.crypto;

/**
 * A private key: what a KeyAgreement is initialised with.
 */
public interface KeyParams extends Key {
}
