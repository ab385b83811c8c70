/*
 * Holds the AES ciphers for one BLE session, built from an ephemeral P-256 ECDH exchange.
 * performKeyExchange agrees a shared secret with the given public key and HKDF-expands it into a
 * 16-byte AES key and IV for responseCipher. deriveSessionKeys must run afterwards: it re-expands
 * the same secret, XORs in 16 bytes from the decrypted response, and builds matching encrypt and
 * decrypt ciphers. The ciphers are package-visible fields that stay null until their method has
 * run.
 */
package com.ixvobex.smartphone_key.connection;

import android.util.Log;

import at.favre.lib.crypto.HKDF;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

class SessionCrypto {

    private static final String LOG_TAG = "g";

    /**
     * Set by performKeyExchange; deriveSessionKeys reads it, so calling that method first fails on
     * a null secret.
     */
    private byte[] sharedSecret;

    Cipher encryptCipher;
    Cipher decryptCipher;
    Cipher responseCipher;

    private static KeyPair generateEphemeralKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator ecKeyPairGenerator = KeyPairGenerator.getInstance("EC");

        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp256r1");
        SecureRandom random = new SecureRandom();
        ecKeyPairGenerator.initialize(ecGenParameterSpec, random);

        KeyPair keyPair = ecKeyPairGenerator.generateKeyPair();
        ECPublicKey ourPublicKey = (ECPublicKey) keyPair.getPublic();

        // BigInteger.toByteArray gives a minimal signed encoding. A 32-byte coordinate with its
        // top bit set gains a leading 0x00 (33 bytes), and one with a leading zero byte comes out
        // shorter than 32.
        byte[] x = ourPublicKey.getW().getAffineX().toByteArray();
        byte[] y = ourPublicKey.getW().getAffineY().toByteArray();

        if (x.length != 32 && x.length != 33) {
            Log.e(LOG_TAG, "X part of ephemeral public key is " + x.length + " and not 32 and nor 33 byte, trying again.");
            // Shorter coordinates are rejected by generating a new pair, so
            // encodeEphemeralPublicKey always receives 32 or 33 bytes from here.
            return generateEphemeralKeyPair();
        }

        if (y.length != 32 && y.length != 33) {
            Log.e(LOG_TAG, "Y part of ephemeral public key is " + y.length + " and not 32 and nor 33 byte, trying again.");
            return generateEphemeralKeyPair();
        }

        return keyPair;
    }

    static Cipher createAesCipher(int mode, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Only the first 16 bytes of the key and IV are used (AES-128), and shorter arrays make
        // the spec constructors throw. NoPadding means callers must supply whole 16-byte blocks.
        SecretKeySpec aesKey = new SecretKeySpec(key, 0, 16, "AES");
        IvParameterSpec aesIV = new IvParameterSpec(iv, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, aesKey, aesIV);
        return cipher;
    }

    private static void xorInPlace(byte[] target, byte[] mask) {
        // Loops over target's length, so mask must be at least that long, here at least 16 bytes.
        for (int i = 0; i < target.length; i++) {
            target[i] = (byte) ((mask[i] ^ target[i]) & 255);
        }
    }

    static byte[] ecdhAgree(ECPublicKey theirPublicKey, ECPrivateKey ourPrivateKey, Provider provider)
            throws InvalidKeyException, NoSuchAlgorithmException {
        KeyAgreement keyAgreement;
        // A null provider falls back to the default lookup, which tries the highest-priority
        // provider first.
        if (provider != null) {
            keyAgreement = KeyAgreement.getInstance("ECDH", provider);
        } else {
            keyAgreement = KeyAgreement.getInstance("ECDH");
        }
        keyAgreement.init(ourPrivateKey);
        keyAgreement.doPhase(theirPublicKey, true);
        // For ECDH this is the shared x-coordinate, 32 bytes on P-256.
        return keyAgreement.generateSecret();
    }

    private byte[] encodeEphemeralPublicKey(ECPublicKey ourPublicKey) {
        byte[] localKey = new byte[64];
        byte[] x = ourPublicKey.getW().getAffineX().toByteArray();
        byte[] y = ourPublicKey.getW().getAffineY().toByteArray();

        // A 33-byte value is accepted only with a leading sign byte of 0x00. Copying the last 32
        // bytes then drops that byte, so the output is always 64 bytes: X followed by Y.
        if (x.length == 33 && x[0] != 0) {
            throw new IllegalStateException("X does not start with 0x00 byte in ephemeral public key");
        } else if (x.length != 32 && x.length != 33) {
            throw new IllegalStateException("X part of ephemeral public key is " + x.length + " and not 32 and nor 33 byte");
        }

        if (y.length == 33 && y[0] != 0) {
            throw new IllegalStateException("Y does not start with 0x00 byte in ephemeral public key");
        } else if (y.length != 32 && y.length != 33) {
            throw new IllegalStateException("y part of ephemeral public key is " + y.length + " and not 32 byte nor 33 byte");
        }
        System.arraycopy(x, x.length - 32, localKey, 0, 32);
        System.arraycopy(y, y.length - 32, localKey, 32, 32);

        return localKey;
    }

    /**
     * SneakyThrows rethrows checked exceptions, such as an unsupported charset or a bad key,
     * without declaring them.
     */
    @SneakyThrows
    void deriveSessionKeys(byte[] key) {
        HKDF hkdfSha256 = HKDF.fromHmacSha256();
        // HKDF expand only, with no extract step. The info labels "aes-key" and "aes-iv" give the
        // same values as in performKeyExchange, and the XOR below is what makes them differ.
        byte[] encryptionKey = hkdfSha256.expand(sharedSecret, "aes-key".getBytes("US-ASCII"), 16);
        byte[] encryptionIV = hkdfSha256.expand(sharedSecret, "aes-iv".getBytes("US-ASCII"), 16);

        xorInPlace(encryptionKey, key);
        xorInPlace(encryptionIV, key);
        // Both session ciphers share one key and IV, so device frames are decrypted with the same
        // material used to encrypt outgoing data.
        this.encryptCipher = createAesCipher(Cipher.ENCRYPT_MODE, encryptionKey, encryptionIV);
        this.decryptCipher = createAesCipher(Cipher.DECRYPT_MODE, encryptionKey, encryptionIV);
    }

    @SneakyThrows
    byte[] performKeyExchange(ECPublicKey theirPublicKey) {
        KeyPair ephemeralKeyPair = generateEphemeralKeyPair();
        ECPrivateKey ourPrivateKey = (ECPrivateKey) ephemeralKeyPair.getPrivate();
        // A fresh key pair is made on each call, and the secret is kept for deriveSessionKeys.
        this.sharedSecret = ecdhAgree(theirPublicKey, ourPrivateKey, null);
        HKDF hkdfSha256 = HKDF.fromHmacSha256();
        byte[] sessionKey = hkdfSha256.expand(this.sharedSecret, "aes-key".getBytes("US-ASCII"), 16);
        byte[] sessionIV = hkdfSha256.expand(this.sharedSecret, "aes-iv".getBytes("US-ASCII"), 16);

        // Despite its role of reading the device's response, this cipher runs in decrypt mode.
        this.responseCipher = createAesCipher(Cipher.DECRYPT_MODE, sessionKey, sessionIV);
        ECPublicKey ourPublicKey = (ECPublicKey) ephemeralKeyPair.getPublic();
        return encodeEphemeralPublicKey(ourPublicKey);
    }
}
