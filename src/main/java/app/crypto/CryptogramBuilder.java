package app.crypto;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The 8-byte cryptogram of a counter: the counter (2 bytes, big-endian) and the first 6 bytes of the CMAC of it.
 */
public final class CryptogramBuilder {
    private final byte[] cryptogram;

    private CryptogramBuilder(byte[] cryptogram) {
        this.cryptogram = cryptogram;
    }

    public static CryptogramBuilder build(SymmetricKeyPair keys, short counter) {
        // Big-endian: counter 0x0102 gives bytes 01 02; a negative short keeps its
        // two's-complement bits.
        byte[] counterBytes = ByteBuffer.allocate(2).putShort(counter).array();
        // Keeps BLOCK_LENGTH minus the 2 counter bytes of the MAC; with an 8-byte block that is 6.
        byte[] mac = Arrays.copyOf(keys.macKey().cmac(counterBytes), SecureChannelCrypto.BLOCK_LENGTH - counterBytes.length);
        return new CryptogramBuilder(new FluentOutputStream().write(counterBytes).write(mac).toByteArray());
    }

    public byte[] getCryptogram() {
        // A copy, so callers cannot change the stored cryptogram.
        return cryptogram.clone();
    }
}
