/*
 * Checks card-side primitives of the software secure element against known answers: AES in chained
 * and block mode, ECDH with a SHA-1 of the shared x coordinate, the page sealing of KeyDerivation,
 * a CRC-16 and a retry counter. Keys come from CipherFactory.createCipher and are passed to the
 * algorithm objects, which read the keys' state. Failures surface as CodeException, whose numeric
 * status the tests compare.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** The card-side crypto objects of the software secure element, built as CipherFactory builds them. */
public class CardCryptoTest {

    @Test
    public void aesCbcKeyAndCipherMeetTheNistVectorAndRefuseAnUnsetKey() {
        // SP 800-38A F.2.1, first block
        DesAesKey key = (DesAesKey) CipherFactory.createCipher(CipherFactory.ALG_ID_13, (short) 128, false);
        key.writeBlock(Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"), (short) 0);
        BlockCipherAlgorithm cipher = new BlockCipherAlgorithm((byte) 13);
        // This update takes the key, mode 2 and a 16-byte IV from the given range before any data
        // is processed. processFinal then returns the number of bytes written, which is 16 for one
        // block.
        cipher.update(key, (byte) 2, Hex.decode("000102030405060708090a0b0c0d0e0f"), (short) 0, (short) 16);
        byte[] out = new byte[16];
        short n = cipher.processFinal(Hex.decode("6bc1bee22e409f96e93d7e117393172a"), (short) 0, (short) 16, out, (short) 0);
        assertEquals(16, n);
        assertEquals("7649abac8119b246cee98e9b12e9197d", Hex.toHexString(out));
        // SP 800-38A F.1.1, first block, with the block mode without chaining
        BlockCipherAlgorithm ecb = new BlockCipherAlgorithm((byte) 14);
        // Algorithm 14 is set up through initialize with no IV and reuses the same key object.
        ecb.initialize(key, (byte) 2);
        ecb.processFinal(Hex.decode("6bc1bee22e409f96e93d7e117393172a"), (short) 0, (short) 16, out, (short) 0);
        assertEquals("3ad77bb40d7a3660a89ecaf32466ef97", Hex.toHexString(out));

        // A 192-bit key that was never written; initialize refuses it with status 2, the same
        // status later given for cleared EC parameters.
        KeyBase unset = CipherFactory.createCipher(CipherFactory.ALG_ID_14, (short) 192, false);
        try {
            new BlockCipherAlgorithm((byte) 13).initialize(unset, (byte) 2);
            fail("an unset key was used");
        } catch (CodeException e) {
            assertEquals(2, e.getStatus());
        }
    }

    @Test
    public void ecdhEndsAgreeAndTheAgreementWantsAPrivateKey() {
        // Declared outside the loop so that, once the loop ends, it still holds the 256-bit pair
        // used by the checks that follow.
        AsymmetricCipherKeyPair a = null;
        for (short bits : new short[]{192, 256}) {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            // Each size gets its own generator over the curve the store returns for (11, bits).
            // Both parties come from that generator, so they share one domain.
            generator.init(new ECKeyGenerationParameters(EcDomainStore.getNamedCurveParams((byte) 11, bits), new SecureRandom()));
            a = generator.generateKeyPair();
            AsymmetricCipherKeyPair b = generator.generateKeyPair();
            byte[] secretA = agree(bits, a, b);
            // Each side combines its own private key with the peer's public point, and both sides
            // must reach the same secret.
            assertArrayEquals(secretA, agree(bits, b, a));
            // SHA-1 of the shared x coordinate, as long as the field
            ECDHBasicAgreement plain = new ECDHBasicAgreement();
            plain.init(a.getPrivate());
            // The raw agreement is padded to the field size in bytes before hashing: 24 bytes for
            // the 192-bit curve and 32 for the 256-bit one. The hash gives the 20-byte digest the
            // card must return.
            byte[] x = BigIntegers.asUnsignedByteArray(plain.getFieldSize(), plain.calculateAgreement(b.getPublic()));
            byte[] expected = new byte[20];
            SHA1Digest sha1 = new SHA1Digest();
            sha1.update(x, 0, x.length);
            sha1.doFinal(expected, 0);
            assertArrayEquals(expected, secretA);
        }

        EcPrivateKey cleared = (EcPrivateKey) CipherFactory.createCipher(CipherFactory.ALG_ID_12, (short) 256, false);
        cleared.setKey(a.getPrivate());
        // resetState clears the parameters that setKey installed, so reading the cofactor
        // afterwards must fail with status 2.
        cleared.resetState();
        try {
            cleared.getCofactor();
            fail("the cofactor of cleared parameters was read");
        } catch (CodeException e) {
            assertEquals(2, e.getStatus());
        }

        KeyAgreement agreement = KeyAgreement.create(KeyAgreement.MODE_ECDH_SHA1, false);
        try {
            // The lambda is a key that is not an EcPrivateKey, and init refuses it with status 1.
            agreement.init(() -> true);
            fail("a key other than an EC private key was taken");
        } catch (CodeException e) {
            assertEquals(1, e.getStatus());
        }
    }

    private static byte[] agree(short bits, AsymmetricCipherKeyPair own, AsymmetricCipherKeyPair peer) {
        EcPrivateKey key = (EcPrivateKey) CipherFactory.createCipher(CipherFactory.ALG_ID_12, bits, false);
        key.setKey(own.getPrivate());
        KeyAgreement agreement = KeyAgreement.create(KeyAgreement.MODE_ECDH_SHA1, false);
        agreement.init(key);
        // The peer's point is passed in its uncompressed encoding. The 32-byte buffer is larger
        // than the 20-byte digest, and n trims the copy to the bytes actually written.
        byte[] point = ((ECPublicKeyParameters) peer.getPublic()).getQ().getEncoded(false);
        byte[] out = new byte[32];
        short n = agreement.transform(point, (short) 0, (short) point.length, out, (short) 0);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void theSecureElementsPagesAreSealedUnderAKeyOtherThanZeros() {
        byte[] page = new byte[32];
        KeyDerivation cipher = new KeyDerivation();
        // Thirty-two zero bytes are sealed; only the first 16 bytes of the result, as hex, are
        // compared.
        byte[] sealed = cipher.encrypt(page);
        // AES of a zero block under the all-zero key
        assertFalse(Hex.toHexString(sealed).startsWith("66e94bd4ef8a2c3b884cfa59ca342b2e"));
        // A second, separately built KeyDerivation opens what the first one sealed, so the sealing
        // key does not depend on the instance.
        assertArrayEquals(page, new KeyDerivation().decrypt(sealed));
    }

    @Test
    public void crc16GivesTheCheckValueAndStartsOverAfterEachResult() {
        Crc16Calculator crc = new Crc16Calculator();
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[2];
        for (int round = 0; round < 2; round++) {
            // The check string goes in as 4 bytes through update and 5 through doFinal, which
            // writes the 2-byte CRC and returns 2. The second round gives the same value only if
            // doFinal reset the state.
            crc.update(data, (short) 0, (short) 4);
            assertEquals(2, crc.doFinal(data, (short) 4, (short) 5, out, (short) 0));
            assertEquals("ce3c", Hex.toHexString(out));
        }
    }

    @Test
    public void counterBufferCountsTriesDownAndLocksWhenTheyAreUsedUp() {
        // Two tries are allowed.
        CounterBuffer pin = new CounterBuffer((byte) 2, (byte) 4);
        byte[] secret = {1, 2, 3, 4};
        byte[] wrong = {1, 2, 3, 5};
        // Sets the 4-byte secret that later checks compare against.
        pin.update(secret, (short) 0, (byte) 4);
        // Trace: a wrong try leaves 1, a right one restores 2, and two wrong ones reach 0. After
        // that even the right secret is refused, and the count stays at 0.
        assertFalse(pin.verifyChecksum(wrong, (short) 0, (byte) 4));
        assertEquals(1, pin.getTriesRemaining());
        assertTrue(pin.verifyChecksum(secret, (short) 0, (byte) 4));
        assertEquals(2, pin.getTriesRemaining());
        assertFalse(pin.verifyChecksum(wrong, (short) 0, (byte) 4));
        assertFalse(pin.verifyChecksum(wrong, (short) 0, (byte) 4));
        assertFalse(pin.verifyChecksum(secret, (short) 0, (byte) 4));
        assertEquals(0, pin.getTriesRemaining());
    }
}
