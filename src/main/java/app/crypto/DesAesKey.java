/*
 * Symmetric key object for DES, triple DES and AES ids. The constructor picks a ByteStore mode
 * from the id, and key bytes enter through setKey, writeBlock or writeRange. getBlockCipher and
 * getKeyParameters then hand Bouncy Castle an engine and a KeyParameter. Both throw CodeException
 * with reason 2 until the store reports itself initialized, so key bytes must be loaded first.
 */
package app.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class DesAesKey extends KeyBase implements BlockChannel, ShortByteAccessor {

    public ByteStore	keyBytes;

    public DesAesKey(byte algorithm, short bits) {
        this.keyBits = bits;
        this.algorithmId = algorithm;
        // the store mode depends on the algorithm variant; unknown algorithms get no store
        switch (algorithm) {
            // Ids 1 and 13 get mode 1, 2 and 14 get mode 2, and 3 and 15 get mode 0; with any
            // other id keyBytes stays null, and methods that touch it throw NullPointerException.
            case CipherFactory.ALG_ID_1:
            case CipherFactory.ALG_ID_13:
                keyBytes = new ByteStore((byte) 1);
                break;
            case CipherFactory.ALG_ID_2:
            case CipherFactory.ALG_ID_14:
                keyBytes = new ByteStore((byte) 2);
                break;
            case CipherFactory.ALG_ID_3:
            case CipherFactory.ALG_ID_15:
                keyBytes = new ByteStore((byte) 0);
                break;
        }
    }

    public BlockCipher getBlockCipher() throws CodeException {
        if (!keyBytes.isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        BlockCipher result = null;
        switch (algorithmId) {
            case CipherFactory.ALG_ID_1:
            case CipherFactory.ALG_ID_2:
            case CipherFactory.ALG_ID_3:
                // Ids 1 to 3 choose by size: 64 bits gives DESEngine, 128 or 192 gives
                // DESedeEngine, and any other size leaves result null.
                if (keyBits == CipherFactory.KEY_BITS_64) {
                    result = new DESEngine();
                }
                if (keyBits == CipherFactory.KEY_BITS_128_B || keyBits == CipherFactory.KEY_BITS_192_B) {
                    result = new DESedeEngine();
                }
                break;
            case CipherFactory.ALG_ID_13:
            case CipherFactory.ALG_ID_14:
            case CipherFactory.ALG_ID_15:
                result = new AESEngine();
                break;
        }
        return result;
    }

    @Override
    public boolean isInitialized() {
        return keyBytes.isInitialized();
    }

    @Override
    public void setKey(CipherParameters params) {
        // Only KeyParameter is accepted; any other CipherParameters type fails the cast with
        // ClassCastException.
        keyBytes.loadBytes(((KeyParameter) params).getKey());
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        return null;
    }

    @Override
    public CipherParameters getKeyParameters() throws CodeException {
        if (!keyBytes.isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        return new KeyParameter(keyBytes.createPadded((byte) 1));
    }

    @Override
    public void writeBlock(byte[] buf, short offset) throws CodeException, NullPointerException,
            ArrayIndexOutOfBoundsException {
        // Reads keyBits / 8 bytes from offset, e.g. 16 for a 128-bit key and 24 for 192 bits.
        keyBytes.update(buf, offset, (short) (keyBits / 8));
    }

    public void writeRange(byte[] buf, short offset, short len)
                                                               throws CodeException, NullPointerException,
                                                               ArrayIndexOutOfBoundsException {
        keyBytes.update(buf, offset, len);
    }

    @Override
    public byte readByte(byte[] buf, short offset) {
        return (byte) keyBytes.copyTo(buf, offset);
    }

    @Override
    public void resetState() {
        keyBytes.clear();
    }

}
