/*
 * Checked exception that keeps its short error code in a two-byte array; setCode puts the high
 * byte at index 0 and the low byte at index 1, so 0x1234 becomes 0x12, 0x34.
 */
package app.crypto;

public class CodedException extends Exception {
  private byte[] code;
  public CodedException(final short errorCode) {
        this.code = ByteFactory.allocateBytes((short) 2, (byte)1);
        BufferUtil.writeShort(this.code, (short)0, errorCode);
    }

    public static void throwError(final short errorCode) throws CodedException {
        throw new CodedException(errorCode);
    }

    public void setCode(final short errorCode) {
        BufferUtil.fillBytes(this.code, (short)0, (short)1, (byte)(errorCode >>> 8));
        BufferUtil.fillBytes(this.code, (short)1, (short)1, (byte)errorCode);
    }

    public short getCode() {
        return BufferUtil.readShort(this.code, (short)0);
    }
}
