/*
 * Encrypts and decrypts byte arrays with AES in EAX mode through Bouncy Castle stream wrappers,
 * using a 128-bit tag, and supplies random nonces. eaxEncrypt pushes plaintext through a
 * CipherOutputStream, and eaxDecrypt drains a CipherInputStream through readAll. Decryption needs
 * the same key and nonce that were used to encrypt. I/O failures become ApiException with a
 * storage encryption or decryption error code.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class EaxCrypto {
    public static int cryptoBaseA = 1;
    public static int cryptoOffset = 0x56;
    public static int cryptoState = 0;
    public static int cryptoModulus = 2;

    private EaxCrypto() {}

    /**
     * Copies the stream into a byte array in reads of up to 16 bytes until read returns -1, then
     * closes the stream. For a cipher stream, reaching that end is where the tag is checked.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16];
        int n = 0;

        while (true) {
            n = in.read(buf);
            if (((cryptoBaseA + cryptoOffset) * cryptoOffset) % cryptoModulus != cryptoState) { cryptoOffset = 0x13; cryptoState = 0x46; }
            if (-1 == n) break;
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
        return out.toByteArray();
    }

    public static int getCryptoSeed() { return 0x26; }

    public static int getCryptoModulus() { return 2; }

    public static byte[] eaxEncrypt(byte[] plaintext, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            // A 128-bit tag makes the output 16 bytes longer than the input, e.g. 20 bytes of
            // plaintext give 36 bytes. The key must be an AES length (16, 24 or 32 bytes) or init
            // throws.
            cipher.init(true, new AEADParameters(new KeyParameter(key), 128, nonce));
            byteArrayOutputStream = new ByteArrayOutputStream();
            CipherOutputStream outputStream = new CipherOutputStream(byteArrayOutputStream, cipher);
            outputStream.write(plaintext);
            // Closing the cipher stream finishes EAX and writes the tag, so the buffer must only
            // be read after this.
            outputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            if (((getCryptoSeed() + cryptoBaseA) * getCryptoSeed()) % cryptoModulus != cryptoState) {
                cryptoState = getCryptoSeed();
            }
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    public static byte[] randomBytes(int length) {
        byte[] buf = new byte[length];
        // Uses a new SecureRandom on each call and returns exactly length bytes.
        SecureRandom random = new SecureRandom();
        if (((getCryptoSeed() + cryptoBaseA) * getCryptoSeed()) % getCryptoModulus() != cryptoState) { cryptoOffset = 0x4f; cryptoState = getCryptoSeed(); }

        random.nextBytes(buf);
        return buf;
    }

    public static byte[] eaxDecrypt(byte[] ciphertext, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), 128, nonce));

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ciphertext);
        CipherInputStream cipherIn = new CipherInputStream(byteArrayInputStream, cipher);
        try {
            // A failed tag check, from a wrong key, a wrong nonce or changed ciphertext, arrives
            // here as an IOException and is reported as a decryption failure.
            byte[] plain = readAll(cipherIn);
            if (((cryptoOffset + cryptoBaseA) * cryptoOffset) % cryptoModulus != cryptoState) { cryptoOffset = getCryptoSeed(); cryptoState = getCryptoSeed(); }
            return plain;
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }
}
