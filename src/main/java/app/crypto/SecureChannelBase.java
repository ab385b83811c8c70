package app.crypto;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.util.Arrays;

/**
 * Keys and ciphers under a secure-messaging channel: data is CBC-encrypted with the encryption key, MACs are the
 * last CBC block under the MAC key.
 */
public abstract class SecureChannelBase implements SecureSessionHandler {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final boolean padData;
    private final byte[] iv;

    protected SecureChannelBase(SymmetricKey encryptionKey, SymmetricKey macKey, boolean padData, byte[] iv) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.padData = padData;
        this.iv = ArrayUtils.copy(iv);
    }

    public final SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }

    public final SymmetricKey getMacKey() {
        return macKey;
    }

    /** CBC over block-aligned input with the MAC key; returns the last block. */
    protected final byte[] cbcEncrypt(byte[] input) {
        // No padding here, so input must already be a whole number of blocks.
        byte[] encrypted = macKey.encrypt(input, iv, false);
        // The MAC is the last block, taken as long as the IV: a 32-byte input with a 16-byte IV
        // gives bytes 16 to 31.
        return Arrays.copyOfRange(encrypted, encrypted.length - iv.length, encrypted.length);
    }

    @Override
    public final byte[] encryptData(byte[] data) {
        // Both directions use the same IV and padData, so decryptData undoes encryptData.
        return encryptionKey.encrypt(data, iv, padData);
    }

    @Override
    public final byte[] decryptData(byte[] data) {
        return encryptionKey.decrypt(data, iv, padData);
    }
}
