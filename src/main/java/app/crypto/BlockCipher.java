package app.crypto;

/**
 * A checksum of the card's crypto API (Crc16Calculator): encryptBlock adds data, encryptInto adds the last data and
 * writes the checksum, decryptBlock sets the starting value.
 */
public abstract class BlockCipher {
    public abstract byte getMode();

    public abstract void encryptBlock(byte[] in, short offset, short length);

    public abstract short encryptInto(byte[] in, short offset, short length, byte[] out, short outOffset);

    public abstract void decryptBlock(byte[] in, short offset, short length) throws CodeException;
}
