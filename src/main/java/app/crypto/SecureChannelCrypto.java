package app.crypto;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Builds, decrypts and validates authentication cryptograms.
 */
public final class SecureChannelCrypto {

    /**
     * Cryptogram has a fixed length which is the block length multiplied by 2
     */
    public static final int CRYPTOGRAM_LENGTH = 16; // block length x 2
    public static final int BLOCK_LENGTH = 8; // block length

    private static final byte[] FIXED_CHALLENGE = HexUtils.toBytes("");

    private static final byte[] FIXED_NONCE = HexUtils.toBytes("");

    private SecureChannelCrypto() {

    }

    /**
     * Decrypt and verify response cryptogram.
     *
     * @param responseData  response data
     * @param encryptionKey encryption key
     * @param message1      expected first block
     * @param message2      expected second block
     * @return decrypted cryptogram
     * @throws SeosException if the cryptogram does not match
     */
    public static byte[] verifyAndDecryptResponse(final byte[] responseData, final SymmetricKeyPair encryptionKey, final byte[] message1, final byte[] message2) {
        // decrypt cryptogram
        byte[] data = decryptResponse(responseData, encryptionKey);

        byte[] m1 = Arrays.copyOfRange(data, 0, BLOCK_LENGTH);
        byte[] m2 = Arrays.copyOfRange(data, BLOCK_LENGTH, CRYPTOGRAM_LENGTH);

        checkEqual(m1, message1, "");
        checkEqual(m2, message2, "");
        return data;
    }

    /**
     * Create a new random challenge
     *
     * @param fixedTestVector true to use the fixed value
     * @return challenge
     */
    public static byte[] createChallenge(boolean fixedTestVector) {
        return randomOrCopy(fixedTestVector, FIXED_CHALLENGE, CRYPTOGRAM_LENGTH);
    }

    /**
     * Verify the MAC of the response template value and decrypt it.
     *
     * @param responseData  response data
     * @param encryptionKey encryption key
     * @return cryptogram decrypted
     */
    public static byte[] decryptResponse(final byte[] responseData, final SymmetricKeyPair encryptionKey) {
        AuthTemplate response = AuthTemplate.parse(responseData);
        if (!response.hasTag(AuthTemplate.RESPONSE_TAG)) {
            throw new SeosException("Invalid response, expected response tag in the authentication template");
        }
        byte[] value = response.getValue(AuthTemplate.RESPONSE_TAG);

        // the last block of the value is the truncated CMAC of the rest
        CryptoUtils.verifyMac(CryptoUtils.truncateToMacLength(encryptionKey.macKey().cmac(
                Arrays.copyOf(value, value.length - BLOCK_LENGTH))), Arrays.copyOfRange(value, value.length - BLOCK_LENGTH, value.length));

        return encryptionKey.encryptionKey().decrypt(Arrays.copyOf(value, value.length - BLOCK_LENGTH), new byte[encryptionKey.encryptionAlgorithm().blockSize()], false);
    }

    /**
     * Build a cryptogram from message 1, 2 and pad
     *
     * @param encryptionKey encryption key
     * @param message1      first block
     * @param message2      second block
     * @param pad           padding
     * @return authentication template
     */
    public static AuthTemplate buildCryptogram(final SymmetricKeyPair encryptionKey, final byte[] message1, final byte[] message2, final byte[] pad) {
        final byte[] plaintext = new FluentOutputStream().write(message1).write(message2).write(pad).toByteArray();

        // encrypt
        byte[] enc = encryptionKey.encryptionKey().encrypt(plaintext, new byte[encryptionKey.encryptionAlgorithm().blockSize()], false);

        // cmac
        byte[] mac = CryptoUtils.truncateToMacLength(encryptionKey.macKey().cmac(enc));

        // compile encrypted and MAC'ed value
        byte[] value = new FluentOutputStream().write(enc).write(mac).toByteArray();
        return new AuthTemplate(AuthTemplate.RESPONSE_TAG, value);
    }

    /**
     * Validate cryptogram data against the expected counter
     *
     * @param sessionKeys   session keys
     * @param cryptogram    cryptogram data
     * @param expectCounter expected counter
     * @param desc          description (used for error reporting)
     * @throws InvalidCounterException if the cryptogram matches the counter it carries instead
     * @throws SeosException if the cryptogram does not match
     */
    public static void validateCryptogram(final SymmetricKeyPair sessionKeys, final byte[] cryptogram, final short expectCounter, final String desc) {
        CryptogramBuilder memAccessCryptogramExpected = CryptogramBuilder.build(sessionKeys, expectCounter);
        if (!Arrays.equals(cryptogram, memAccessCryptogramExpected.getCryptogram())) {

            short actualCounter = ByteBuffer.wrap(cryptogram).getShort();

            CryptogramBuilder memAccessCryptogramActual = CryptogramBuilder.build(sessionKeys, actualCounter);
            if (Arrays.equals(cryptogram, memAccessCryptogramActual.getCryptogram())) {
                throw new InvalidCounterException(actualCounter);
            }
            throw new SeosException("Cryptogram data validation failed: " + desc);
        }
    }

    /**
     * Decrypt the response cryptogram and validate both blocks: the first against the expected counter,
     * the second against the expected value.
     *
     * @param responseData  response data
     * @param encryptionKey encryption key
     * @param expectedCount counter value expected to have been used for the validation
     * @param message2      expected second block
     * @return cryptogram decrypted
     */
    public static byte[] decryptAndValidate(final byte[] responseData, final SymmetricKeyPair encryptionKey,
                                            final short expectedCount, final byte[] message2) {
        byte[] data = decryptResponse(responseData, encryptionKey);
        byte[] m1 = Arrays.copyOfRange(data, 0, BLOCK_LENGTH);
        byte[] m2 = Arrays.copyOfRange(data, BLOCK_LENGTH, CRYPTOGRAM_LENGTH);

        validateCryptogram(encryptionKey, m1, expectedCount, "");
        checkEqual(m2, message2, "");
        return data;
    }

    /**
     * Create new short challenge
     *
     * @param fixedTestVector true to return the fixed value
     * @return short challenge
     */
    public static byte[] createShortChallenge(boolean fixedTestVector) {
        return randomOrCopy(fixedTestVector, FIXED_NONCE, BLOCK_LENGTH);
    }

    private static byte[] randomOrCopy(boolean fixedTestVector, byte[] fixedTestVectorValue, int length) {
        // create challenge
        if (fixedTestVector) {
            return ArrayUtils.copy(fixedTestVectorValue);
        } else {
            byte[] value = new byte[length];
            new SecureRandom().nextBytes(value);
            return value;
        }
    }

    private static void checkEqual(byte[] m1, byte[] h1, String desc) {
        if (!Arrays.equals(m1, h1)) {
            throw new SeosException("Cryptogram data validation failed: " + desc);
        }

    }

}
