package app.crypto;

/**
 * A checksum of the card's crypto API (Crc16Calculator): update adds data, doFinal adds the last data and
 * writes the checksum, init sets the starting value.
 */
public abstract class CardChecksum {
    /**
     * The mode the checksum was created with.
     */
    public abstract byte getMode();

    public abstract void update(byte[] in, short offset, short length);

    public abstract short doFinal(byte[] in, short offset, short length, byte[] out, short outOffset);

    /**
     * Only init declares CodeException; update and doFinal declare none.
     */
    public abstract void init(byte[] in, short offset, short length) throws CodeException;
}
