/*
 * Holds an ISO 7816-4 command APDU and converts it to and from bytes and hex. parse reads cases 1
 * to 4, short or extended; toBytes writes extended form only when the data or Le needs it. Header
 * bytes are kept masked to 0 to 255.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * An ISO 7816-4 command APDU (cases 1 to 4, short and extended length). Le is null when absent; 256 (short) or
 * 65536 (extended) is written as zero.
 */
public final class ApduCommand {
    private static final int INS_SELECT = 0xA4;
    private static final int P1_BY_NAME = 0x04;

    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final byte[] data;
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        // Masking lets callers pass signed bytes, so a byte of -128 is stored as 0x80.
        this.cla = cla & 0xFF;
        this.ins = ins & 0xFF;
        this.p1 = p1 & 0xFF;
        this.p2 = p2 & 0xFF;
        // Null data is kept as an empty array, so later code never checks for null.
        this.data = data == null ? new byte[0] : ArrayUtils.copy(data);
        this.le = le;
    }

    /**
     * With one byte after the header, that byte is Le. With more, a nonzero fifth byte is a short
     * Lc, and a zero one starts an extended length.
     */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than its header: " + HexUtils.toHex(apdu));
        }
        // These are signed bytes here; the constructor masks them.
        int cla = apdu[0], ins = apdu[1], p1 = apdu[2], p2 = apdu[3];
        int rest = apdu.length - 4;
        if (rest == 0) {
            return new ApduCommand(cla, ins, p1, p2, null, null);
        }
        int lengthByte = apdu[4] & 0xFF;
        // Case 2 short: "00 B0 00 00 00" gives Le 256.
        if (rest == 1) {
            return new ApduCommand(cla, ins, p1, p2, null, lengthByte == 0 ? 256 : lengthByte);
        }
        if (lengthByte != 0) {
            // short Lc, with an optional one-byte Le
            if (rest == 1 + lengthByte || rest == 2 + lengthByte) {
                // Example: "00 A4 04 00 02 3F 00 00" has rest 4 and Lc 2; rest equals 2 + Lc, so
                // the last byte is Le, and 00 gives 256.
                Integer le = rest == 1 + lengthByte ? null : (apdu[5 + lengthByte] & 0xFF) == 0 ? 256 : apdu[5 + lengthByte] & 0xFF;
                return new ApduCommand(cla, ins, p1, p2, Arrays.copyOfRange(apdu, 5, 5 + lengthByte), le);
            }
            throw new IllegalArgumentException("Lc does not match the APDU length: " + HexUtils.toHex(apdu));
        }
        // extended length: 00 then two bytes of Lc or Le
        if (rest < 3) {
            throw new IllegalArgumentException("Truncated extended length: " + HexUtils.toHex(apdu));
        }
        // The two bytes after the 00 marker, read high byte first, so "00 01 00" gives 256.
        int extendedLength = (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
        // Case 2 extended: 0000 means 65536.
        if (rest == 3) {
            return new ApduCommand(cla, ins, p1, p2, null, extendedLength == 0 ? 65536 : extendedLength);
        }
        // Lc is followed either by nothing, or by a two-byte Le, which adds two to the expected
        // length.
        if (rest == 3 + extendedLength || rest == 5 + extendedLength) {
            Integer le = null;
            if (rest == 5 + extendedLength) {
                int extendedLe = (apdu[7 + extendedLength] & 0xFF) << 8 | apdu[8 + extendedLength] & 0xFF;
                le = extendedLe == 0 ? 65536 : extendedLe;
            }
            return new ApduCommand(cla, ins, p1, p2, Arrays.copyOfRange(apdu, 7, 7 + extendedLength), le);
        }
        throw new IllegalArgumentException("Extended Lc does not match the APDU length: " + HexUtils.toHex(apdu));
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    /**
     * SELECT by name: instruction A4 with P1 04, whatever the class or P2.
     */
    public boolean isSelectAid() {
        return ins == INS_SELECT && p1 == P1_BY_NAME;
    }

    public int getCla() {
        return cla;
    }

    public int getIns() {
        return ins;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public byte[] getHeader() {
        return new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2};
    }

    /**
     * Writes a header, then [Lc data], then [Le]. When data and Le are both present in extended
     * form, only the Lc carries the 00 marker.
     */
    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(getHeader());
        // Example: 300 data bytes with Le 256 is extended, so it gives 00 01 2C, the data, then 01
        // 00.
        boolean extended = data.length > 255 || (le != null && le > 256);
        if (data.length > 0) {
            if (extended) {
                out.write((byte) 0).write((byte) (data.length >> 8));
            }
            out.write((byte) data.length).write(data);
        }
        if (le != null) {
            if (extended) {
                if (data.length == 0) {
                    out.write((byte) 0);
                }
                // With no data, the 00 marker comes just before the two Le bytes, so Le 65536
                // gives 00 00 00.
                out.write((byte) (le >> 8));
            }
            // The low byte alone, so a short Le of 256 becomes 00, and an extended 65536 becomes
            // 00 00.
            out.write((byte) (int) le);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return HexUtils.toHex(toBytes());
    }
}
