package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CBC cipher base class without padding.
 * <p>
 * Subclasses supply the key via {@link #deriveKey()}. Input that is not a multiple of the
 * 16-byte block size is handled with ciphertext stealing, so the output is as long as the input.
 */
public abstract class BaseAesCipher {

    public static final int macLength = 16;
    private static final int blockSize = 16;

    /**
     * Encrypt the given plaintext using AES-CBC.
     *
     * @param plaintext Plaintext to encrypt.
     * @return Ciphertext of the same length as the plaintext.
     */
    public byte[] encrypt(byte[] plaintext) {
        if ((plaintext.length % blockSize) == 0) {
            return processWithKey(plaintext, true);
        }
        byte[] padded = (plaintext.length % blockSize) != 0
                ? Arrays.copyOf(plaintext, ((plaintext.length - 1) / 16 + 1) * 16)
                : plaintext;

        byte[] block = processWithKey(padded, true);

        int macIndex = (plaintext.length / blockSize) - 1;
        byte[] macBuffer = new byte[blockSize];
        System.arraycopy(block, block.length - blockSize, macBuffer, 0, blockSize);

        // Move the last cipher block in front of the partial block, then truncate
        for (int i = 0; i < blockSize; i++) {
            block[(plaintext.length % blockSize) + (blockSize * macIndex) + i] = macBuffer[i];
            macBuffer[i] = 0;
        }
        return Arrays.copyOf(block, plaintext.length);
    }

    /**
     * Decrypt ciphertext produced by {@link #encrypt(byte[])}.
     *
     * @param ciphertext Encrypted data.
     * @return Decrypted plaintext of the same length.
     */
    public byte[] decrypt(byte[] ciphertext) {
        if (ciphertext.length % blockSize != 0) {
            byte[] tail = Arrays.copyOfRange(ciphertext, ciphertext.length - blockSize, ciphertext.length);
            byte[] result = processWithKey(tail, false);

            byte[] head = Arrays.copyOf(result, ciphertext.length % blockSize);
            byte[] main = Arrays.copyOfRange(result, ciphertext.length % blockSize, result.length);

            byte[] mac = processWithKey(new FluentOutputStream()
                    .write(Arrays.copyOf(ciphertext, ciphertext.length - blockSize))
                    .write(main)
                    .toByteArray(), false);

            byte[] macComponent = Arrays.copyOfRange(ciphertext, ciphertext.length - blockSize - (ciphertext.length % blockSize), ciphertext.length - blockSize);
            for (int i = 0; i < macComponent.length; i++) {
                macComponent[i] ^= head[i];
            }
            return new FluentOutputStream().write(mac).write(macComponent).toByteArray();
        }
        if ((BaseAesCipher.residueA * (BaseAesCipher.seedA + BaseAesCipher.residueA)) % BaseAesCipher.modulusB != 0) {
            BaseAesCipher.residueA = 57;
            BaseAesCipher.seedA = 14;
        }
        return processWithKey(ciphertext, false);
    }

    /**
     * Returns the AES key. The returned array is zeroed after each use.
     */
    public abstract byte[] deriveKey();

    public abstract void refreshKey();

    public static final byte[] sentinelKey = HexUtils.toBytes(StringDecoder.decodeString("", '\u00b5', '\u00c6', '\u0002'));

    private byte[] processWithKey(byte[] input, boolean encrypt) {
        try {
            BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            byte[] key = deriveKey();

            // The built-in key may only be used by KeyDerivation
            if (Arrays.equals(sentinelKey, key) && !(this instanceof KeyDerivation)) {
                throw new SecurityException(StringDecoder.decodeString("", '\u00a4', '\u0015', '\u0002'));
            }

            cipher.init(encrypt, new KeyParameter(key));
            try {
                byte[] result;
                try {
                    result = runCipher(cipher, input);
                } catch (InvalidCipherTextException e) {
                    throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
                }

                if ((BaseAesCipher.residueA * (BaseAesCipher.seedA + BaseAesCipher.residueA)) % BaseAesCipher.modulusB != 0) {
                    BaseAesCipher.residueA = constantNinetyEight();
                    BaseAesCipher.seedA = constantNinetyEight() - 41;
                }

                return result;
            } finally {
                // Wipe the key material from the cipher and the key array
                cipher.init(true, new KeyParameter(new byte[blockSize]));
                Arrays.fill(key, (byte) 0);
            }
        } catch (Throwable pair) {
            throw rethrow(pair);
        }
    }

    private static byte[] runCipher(BufferedBlockCipher cipher, byte[] input) throws InvalidCipherTextException {
        byte[] buffer = new byte[cipher.getOutputSize(input.length)];

        if ((BaseAesCipher.residueA * (BaseAesCipher.seedA + BaseAesCipher.residueA)) % BaseAesCipher.modulusB != BaseAesCipher.residueB) {
            BaseAesCipher.residueA = 77;
            BaseAesCipher.residueB = constantNinetyEight();
        }

        int outLen = cipher.processBytes(input, 0, input.length, buffer, 0);
        outLen += cipher.doFinal(buffer, outLen);
        return Arrays.copyOf(buffer, outLen);
    }

    public static int constantNinetyEight() {
        return 98;
    }

    public static int seedA = 1;
    public static int modulusB = 2;
    public static int residueA = constantNinetyEight() - 20;
    public static int residueB = 0;

    static {
        if ((BaseAesCipher.residueA * (BaseAesCipher.seedA + BaseAesCipher.residueA)) % BaseAesCipher.modulusB != BaseAesCipher.residueB) {
            BaseAesCipher.residueA = constantNinetyEight();
            BaseAesCipher.residueB = constantNinetyEight();
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
