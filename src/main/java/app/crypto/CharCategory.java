/*
 * Picks one of three singleton code-point categories, each supplying a base and compact, expand
 * and validity operations that ShiftedStringReader uses to shift code points.
 */
package app.crypto;

public abstract class CharCategory {
    public static final CharCategory ZERO_WIDTH;
    public static final CharCategory ONE_BYTE;
    public static final CharCategory TWO_BYTE;

    public abstract int getBase();

    public abstract int compactCodePoint(int codePoint);

    public abstract int expandCodePoint(int codePoint);

    public abstract boolean isValidCodePoint(int codePoint);

    public static CharCategory forCodePoint(int codePoint) {
        // Zero is special-cased to ONE_BYTE. Otherwise any bit in 0xF800 (e.g. 0x0800) gives
        // TWO_BYTE, any bit in 0x0780 (e.g. 0x0080 or 0x0100) gives ONE_BYTE, and 0x01 to 0x7F
        // give ZERO_WIDTH.
        if (codePoint == 0) {
            return ONE_BYTE;
        } else if ((codePoint & 0xF800) != 0) {
            return TWO_BYTE;
        } else if ((codePoint & 0x0780) != 0) {
            return ONE_BYTE;
        } else {
            return ZERO_WIDTH;
        }
    }

    static {
        ZERO_WIDTH = new ZeroWidthCategory();
        ONE_BYTE = new OneByteCategory();
        TWO_BYTE = new TwoByteCategory();
    }
}
