/*
 * Unchecked exception that carries a 16-bit status in a two-byte buffer, read back through
 * BufferUtil.
 */
package app.crypto;

public class StatusException extends RuntimeException {
  private byte[] data = ByteFactory.allocateBytes((short) 2, (byte) 1);

  public StatusException(short status) {
    BufferUtil.writeShort(data, (short) 0, status);
  }

  public static void throwWithStatus(short status) throws StatusException {
    throw new StatusException(status);
  }

  public short getStatus() {
    return BufferUtil.readShort(data, (short) 0);
  }

  public void setStatus(short status) {
    // The high byte goes first: status 0x1234 stores 0x12 at index 0 and 0x34 at index 1.
    BufferUtil.fillBytes(data, (short) 0, (short) 1, (byte) (status >>> 8));
    BufferUtil.fillBytes(data, (short) 1, (short) 1, (byte) status);
  }
}
