/*
 * Static helpers read, write, compare, copy and fill big-endian data in byte arrays addressed by
 * short offsets, and the writers return the offset just past what they wrote so calls can be
 * chained along a buffer.
 */
package app.crypto;

public class BufferUtil {
    public static final short readShort(byte[] src, short pos)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        // The high byte is sign-extended before the shift and the low byte is masked, so {0xFF,
        // 0x80} gives -256 + 128 = -128, that is 0xFF80.
        return (short) (((short) src[pos] << 8) + ((short) src[pos + 1] & 0xff));
    }

    public static final byte compareBytes(byte[] src, short srcPtr, byte[] dest,
            short destPtr, short len) throws ArrayIndexOutOfBoundsException,
            NullPointerException {
        if (len < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        short i = 0;
        // Bytes compare as signed values, so 0x80 (-128) sorts below 0x01, and a zero len returns
        // 0 without touching either array.
        while (i < len) {
            if (src[srcPtr + i] != dest[destPtr + i]) {
                if (src[srcPtr + i] >= dest[destPtr + i]) {
                    return (byte) 1;
                }
                return (byte) -1;
            }
            i = (short) (i + 1);
        }
        return (byte) 0;
    }

    public static final short copyBytes(byte[] src, short srcPtr, byte[] dest,
            short destPtr, short len) throws ArrayIndexOutOfBoundsException,
            NullPointerException {
        // Staging through a temporary buffer lets source and destination overlap in the same
        // array, and a negative len fails here with NegativeArraySizeException.
        byte[] backup = new byte[len];
        short i = 0;
        while (i < len) {
            backup[i] = src[srcPtr + i];
            i = (short) (i + 1);
        }
        i = 0;
        while (i < backup.length) {
            dest[destPtr + i] = backup[i];
            backup[i] = 0;
            i = (short) (i + 1);
        }
        return (short) (destPtr + len);
    }

    public static final short writeShort(byte[] dest, short pos, short value)
            throws StatusException, ArrayIndexOutOfBoundsException,
            NullPointerException {
        // This is the inverse of readShort: 0x1234 is stored as 0x12 then 0x34.
        dest[pos] = (byte) (value >> 8);
        dest[pos + 1] = (byte) value;
        return (short) (pos + 2);
    }

    public static final short fillBytes(byte[] dest, short pos, short count, byte val)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        if (count < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        while (count > 0) {
            dest[pos] = val;
            count = (short) (count - 1);
            pos = (short) (pos + 1);
        }
        return (short) (pos + 0);
    }

    public static final short copyBytesChecked(byte[] src, short srcPtr,
            byte[] dest, short destPtr, short len)
            throws ArrayIndexOutOfBoundsException, NullPointerException,
            StatusException {
        return copyBytes(src, srcPtr, dest, destPtr, len);
    }

    public static final short joinShort(byte hi, byte lo) {
        return (short) (((short) hi << 8) + ((short) lo & 0xff));
    }
}
