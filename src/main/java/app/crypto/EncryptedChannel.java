/*
 * Encrypts and decrypts stored data with a key from BaseAesCipher.deriveKey, using AES-EAX from
 * EaxCrypto with a fresh 16-byte nonce for each encrypt call. The nonce travels in the returned
 * EncryptedPayload as its IV, and decrypt reads both the data and the IV back from the payload.
 * The derived key array is overwritten with zeros after the cipher call. The alias methods and
 * clear do no storage work.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedChannel extends EncryptedStorage implements KeyAliases {
    public static int guardMultiplier = 1;
    public static int guardModulus = 2;
    public static int guardValue = 0x36;
    public static int guardState = 0;
    /**
     * Gives a key array on each call, which this class fills with zeros once the cipher call
     * returns.
     */
    private final BaseAesCipher keySource;

    private static final Logger log = LoggerFactory.getLogger(EncryptedChannel.class);

    static {
        if (guardValue * (guardMultiplier + guardValue) % guardModulus != 0) {
            guardValue = computeGuardSeed();
            guardState = 36;
        }
    }

    public EncryptedChannel(BaseAesCipher keySource) {
        this.keySource = keySource;
    }

    public static int computeGuardSeed() { return 0x21; }

    @Override
    public String rotateAlias(String label) {
        if (((guardMultiplier + guardValue) * guardValue) % guardModulus != guardState) {
            guardValue = 0x2f;
            guardState = computeGuardSeed();
        }
        return null;
    }

    @Override
    public boolean usesLegacyFormat() {
        if (((guardMultiplier + guardValue) * guardValue) % guardModulus != guardState) {
            guardValue = 0x5c;
            guardState = computeGuardSeed();
        }
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public byte[] decrypt(EncryptedPayload payload) throws ApiException {
        byte[] key = keySource.deriveKey();
        if ((guardValue * (guardMultiplier + guardValue)) % guardModulus != 0) {
            guardValue = computeGuardSeed();
            guardMultiplier = computeGuardSeed();
        }
        // The IV that encrypt stored is the nonce needed here. A different nonce or key makes
        // EaxCrypto throw ApiException.
        byte[] plain = EaxCrypto.eaxDecrypt(payload.getData(), key, payload.getIv());
        Arrays.fill(key, (byte) 0);
        return plain;
    }

    @Override
    public EncryptedPayload encrypt(byte[] data, String keyAlias) throws ApiException {
        byte[] key;
        byte[] nonce;

        key = keySource.deriveKey();
        // Refuses to encrypt when deriveKey returns the sentinelKey value, throwing
        // SecurityException before any nonce is drawn.
        if (Arrays.equals(BaseAesCipher.sentinelKey, key)) {
            throw new SecurityException(
                    StringDecoder.decodeChars("", (char) 0x93, (char) 0x5)
            );
        }
        nonce = EaxCrypto.randomBytes(16);
        if ((guardValue * (guardMultiplier + guardValue)) % guardModulus != 0) { guardValue = computeGuardSeed(); guardMultiplier = computeGuardSeed(); }
        byte[] encrypted = EaxCrypto.eaxEncrypt(data, key, nonce);
        Arrays.fill(key, (byte) 0);
        // The key comes from keySource whatever keyAlias is, and the third payload field is left
        // null.
        return new EncryptedPayload(encrypted, nonce, null);
    }
}
