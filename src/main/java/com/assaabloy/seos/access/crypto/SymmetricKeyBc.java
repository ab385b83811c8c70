/*
 * Implements SymmetricKey with Bouncy Castle, building a fresh cipher or CMAC from the stored key
 * on every call, so no cipher state carries over between calls. Encryption and decryption both go
 * through run, which wraps the AES engine in CBC and adds ISO 7816-4 padding when asked.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.util.SeosException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * {@link SymmetricKey} on Bouncy Castle's engines.
 */
public final class SymmetricKeyBc implements SymmetricKey {
    private final EncryptionAlgorithm algorithm;
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        // The key is copied, so later changes to the caller's array cannot alter this key.
        this.key = ArrayUtils.copy(key);
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean pad) {
        return run(true, data, iv, pad);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean pad) {
        return run(false, data, iv, pad);
    }

    @Override
    public byte[] cmac(byte[] data) {
        // CMAC over AES returns one block, 16 bytes.
        CMac mac = new CMac(engine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private byte[] run(boolean encrypt, byte[] data, byte[] iv, boolean pad) {
        BlockCipher cbc = new CBCBlockCipher(engine());
        // ISO 7816-4 padding appends 80 and then zeros up to a block boundary, and adds a whole
        // block when the data is already aligned: 20 bytes encrypt to 32, and 16 bytes also
        // encrypt to 32. Without padding, the data must fill whole blocks.
        BufferedBlockCipher cipher = pad ? new PaddedBufferedBlockCipher(cbc, new ISO7816d4Padding()) : new BufferedBlockCipher(cbc);
        // The IV must be one block long, 16 bytes for AES.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException | IllegalStateException e) {
            // Bad padding on decryption arrives as InvalidCipherTextException and is rethrown as
            // SeosException.
            throw new SeosException("Cipher failed on " + data.length + " bytes", e);
        }
        // getOutputSize only bounds the output, so the result is trimmed to the bytes produced:
        // padded decryption of 32 bytes ending in 80 00 00 00 returns 28.
        return Arrays.copyOf(out, length);
    }

    private BlockCipher engine() {
        switch (algorithm) {
            case AES_128:
                return new AESEngine();
            default:
                throw new SeosException("Encryption algorithm not supported: " + algorithm);
        }
    }
}
