/*
 * Wraps a Bouncy Castle buffered block cipher behind the CipherAlgorithm interface and chooses
 * chaining and padding from a numeric mode. initialize or update must run first. Each one builds a
 * new cipher from the key through configureCipher, initializes it and sets initialized, and update
 * also takes an IV from the input. process and processFinal then stream bytes through that cipher
 * and report status 4 if neither has run.
 */
package app.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class BlockCipherAlgorithm extends CipherAlgorithm {
    public BufferedBlockCipher cipher;
    /**
     * Set by initialize or update and never cleared here, so later process calls reuse the last
     * configured cipher.
     */
    public boolean initialized;
    /**
     * Drives the mode switch in configureCipher and is returned as-is by getType.
     */
    public byte cipherMode;

    public BlockCipherAlgorithm(byte cipherMode) {
        this.cipherMode = cipherMode;
    }

    /**
     * Reports status 2 for a null or uninitialized key and status 1 for a key that is not a
     * DesAesKey, then replaces any earlier cipher with a new one.
     */
    private void configureCipher(Key key) {
        if (key == null) {
            CodeException.throwStatus((short)2);
        }

        if (!key.isInitialized()) {
            CodeException.throwStatus((short)2);
        }

        if (!(key instanceof DesAesKey)) {
            CodeException.throwStatus((short)1);
        }

        DesAesKey blockCipherKey = (DesAesKey)key;
        // Modes 1 to 4 use CBC with no, zero-byte, ISO 7816-4 or PKCS7 padding, modes 5 to 8 use
        // the bare block cipher with the same four paddings, 13 matches 1 and 14 matches 5; 9 to
        // 12 and unknown modes report status 3.
        switch(this.cipherMode) {
            case 1:
                this.cipher = new BufferedBlockCipher(new CBCBlockCipher(blockCipherKey.getBlockCipher()));
                break;
            case 2:
                this.cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(blockCipherKey.getBlockCipher()), new ZeroBytePadding());
                break;
            case 3:
                this.cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(blockCipherKey.getBlockCipher()), new ISO7816d4Padding());
                break;
            case 4:
                this.cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(blockCipherKey.getBlockCipher()), new PKCS7Padding());
                break;
            case 5:
                this.cipher = new BufferedBlockCipher(blockCipherKey.getBlockCipher());
                break;
            case 6:
                this.cipher = new PaddedBufferedBlockCipher(blockCipherKey.getBlockCipher(), new ZeroBytePadding());
                break;
            case 7:
                this.cipher = new PaddedBufferedBlockCipher(blockCipherKey.getBlockCipher(), new ISO7816d4Padding());
                break;
            case 8:
                this.cipher = new PaddedBufferedBlockCipher(blockCipherKey.getBlockCipher(), new PKCS7Padding());
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            default:
                CodeException.throwStatus((short)3);
                break;
            case 13:
                this.cipher = new BufferedBlockCipher(new CBCBlockCipher(blockCipherKey.getBlockCipher()));
                break;
            case 14:
                this.cipher = new BufferedBlockCipher(blockCipherKey.getBlockCipher());
                break;
        }

    }
    @Override
    public void update(Key key, byte mode, byte[] inBuf, short inOffset, short inLength) throws CodeException {
        // Modes 1 to 4 need exactly an 8-byte IV, and the non-chaining modes 5 to 8 and 14 report
        // status 1 because they take no IV; mode 13 gets no length check here.
        switch(this.cipherMode) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (inLength != 8) {
                    CodeException.throwStatus((short)1);
                }
            break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
                CodeException.throwStatus((short)1);
                break;
            default:
        }

        this.configureCipher(key);
        // Copies the IV from the caller's buffer into its own array of inLength bytes before it
        // goes into the cipher parameters.
        byte[] iv = ByteFactory.allocateBytes(inLength, (byte) 1);
        BufferUtil.copyBytes(inBuf, inOffset, iv, (short)0, inLength);
        // A mode of 2 sets forEncryption to true, and any other value sets the cipher to decrypt.
        this.cipher.init(mode == 2, new ParametersWithIV(((DesAesKey)key).getKeyParameters(), iv));
        this.initialized = true;
    }
    @Override
    public byte getType() {
        return this.cipherMode;
    }
    @Override
    public void initialize(Key key, byte mode) throws CodeException {
        this.configureCipher(key);
        this.cipher.init(mode == 2, ((DesAesKey)key).getKeyParameters());
        this.initialized = true;
    }
    @Override
    public short process(byte[] inBuf, short inOffset, short inLength, byte[] outBuf, short outOffset) throws CodeException {
        if (!this.initialized) {
            CodeException.throwStatus((short)4);
        }

        return (short)this.cipher.processBytes(inBuf, inOffset, inLength, outBuf, outOffset);
    }
    @Override
    public short processFinal(byte[] inBuf, short inOffset, short inLength, byte[] outBuf, short outOffset) throws CodeException {
        if (!this.initialized) {
            CodeException.throwStatus((short)4);
        }

        // Emits output for bytes buffered by earlier process calls plus this input, and doFinal
        // then writes the last block after them, padded in the padded modes.
        short bytesProcessed = (short)this.cipher.processBytes(inBuf, inOffset, inLength, outBuf, outOffset);

        int finalLength;
        try {
            finalLength = this.cipher.doFinal(outBuf, outOffset + bytesProcessed);
        } catch (Exception e) {
            // A doFinal failure, such as a partial block in an unpadded mode or bad padding on
            // decryption, is reported as status 5.
            CodeException.throwStatus((short)5);
            return -1;
        }
        return (short)(bytesProcessed + finalLength);

    }
}
