/*
 * Holds the two nonces and two key parts of one authentication as a fixed value. Each array passes
 * through ArrayUtils.copy when it is stored and again on every accessor call, so each accessor
 * returns the result of that copy and never the field itself.
 */
package app.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * The nonces and key parts both sides contribute at mutual authentication; the session keys derive from them.
 */
public final class SessionSeed {
    private final byte[] firstNonce;
    private final byte[] secondNonce;
    private final byte[] firstKeyPart;
    private final byte[] secondKeyPart;

    public SessionSeed(byte[] firstNonce, byte[] secondNonce, byte[] firstKeyPart, byte[] secondKeyPart) {
        this.firstNonce = ArrayUtils.copy(firstNonce);
        this.secondNonce = ArrayUtils.copy(secondNonce);
        this.firstKeyPart = ArrayUtils.copy(firstKeyPart);
        this.secondKeyPart = ArrayUtils.copy(secondKeyPart);
    }

    public byte[] firstNonce() {
        return ArrayUtils.copy(firstNonce);
    }

    public byte[] secondNonce() {
        return ArrayUtils.copy(secondNonce);
    }

    public byte[] firstKeyPart() {
        return ArrayUtils.copy(firstKeyPart);
    }

    public byte[] secondKeyPart() {
        return ArrayUtils.copy(secondKeyPart);
    }
}
