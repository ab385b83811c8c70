/*
 * Computes a CRC-16 bit by bit with polynomial 0x1021, keeping two bytes of running state. Call
 * init to seed that state, then call update any number of times. doFinal adds the last data,
 * writes the complement of the CRC and resets the state to zero.
 */
package app.crypto;

//CRC-16 with polynomial 0x1021
public class Crc16Calculator extends CardChecksum {

    private byte[] crc; // 2 bytes
    public static final byte MODE = 2;

    public Crc16Calculator() {
        this.crc = ByteFactory.allocateBytes((short)2, (byte)2);
    }

    @Override
    public byte getMode() {
        return 1;
    }

    @Override
    public void update(byte[] aBuffer, short aOffset, short aLength) {
        computeCrc(aBuffer, aOffset, aLength);
    }

    /**
     * Because the state is zeroed afterwards, a later calculation starts from zero unless init
     * seeds it again.
     */
    @Override
    public short doFinal(byte[] aBuffer, short aOffset, short aLength, byte[] target, short targetOffset) {
        this.update(aBuffer, aOffset, aLength);
        short crc = BufferUtil.readShort(this.crc, (short)0);
        crc = (short)~crc;
        BufferUtil.writeShort(this.crc, (short)0, crc);
        BufferUtil.copyBytesChecked(this.crc, (short)0, target, targetOffset, (short)2);
        BufferUtil.fillBytes(this.crc, (short)0, (short)2, (byte)0);
        return (short)2;
    }

    @Override
    public void init(byte[] aBuffer, short aOffset, short aLength) throws CodeException {
        // Only a two-byte seed is accepted; any other length is reported with status 1.
        if (aLength != 2) {
            CodeException.throwStatus((short) 1);
        }
        BufferUtil.copyBytes(aBuffer, aOffset, this.crc, (short)0, aLength);
    }

    /**
     * Processes each byte high bit first, continuing from the stored CRC. For example, byte 0x01
     * from a zero state gives 0x1021, and doFinal then outputs 0xEFDE.
     */
    public void computeCrc(byte[] buf, short offset, final short length) {
        short crc = BufferUtil.readShort(this.crc, (short)0);
        for (short i = offset; i < (short)(offset + length); i++) {
            // The data byte is moved into the top eight bits so its bits line up with the CRC's
            // high bit.
            short b = (short)(buf[i] << 8);
            for (short j = 0; j < 8; j++) {
                // When the high bits of the CRC and the data differ, the polynomial is XORed in
                // after the shift.
                short t = (short)((crc ^ b) & 0x8000);
                crc <<= 1;
                if (t != 0) {
                    crc ^= 0x1021;
                }
                b <<= 1;
            }
        }
        BufferUtil.writeShort(this.crc, (short) 0, crc);
    }
}
