package app.crypto;

public class CodedException extends Exception {
  private byte[] code;
  public CodedException(final short errorCode) {
        this.code = MemoryAllocator.allocateBytes((short) 2, (byte)1);
        ByteUtil.writeShort(this.code, (short)0, errorCode);
    }

    public static void throwError(final short errorCode) throws CodedException {
        throw new CodedException(errorCode);
    }

    /**
     * Puts the high byte first: 0x1234 is stored as {0x12, 0x34}.
     */
    public void setCode(final short errorCode) {
        ByteUtil.fillBytes(this.code, (short)0, (short)1, (byte)(errorCode >>> 8));
        ByteUtil.fillBytes(this.code, (short)1, (short)1, (byte)errorCode);
    }

    public short getCode() {
        return ByteUtil.readShort(this.code, (short)0);
    }
}
