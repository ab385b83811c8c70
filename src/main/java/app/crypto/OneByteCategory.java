/*
 * Maps code points between the valid set (0, or 128 to 2047) and a compact form (0 to 1920), with
 * expansion wrapping any int into the valid set.
 */
package app.crypto;

public final class OneByteCategory extends CharCategory {
    private static final int OFFSET = 0x7f;
    private static final int BASE = 1921;
    private static final int MAX_CODE_POINT = 2048;

    @Override
    public int getBase() {
        return BASE;
    }

    @Override
    public int expandCodePoint(int codePoint) {
        // Reduces modulo 1921 so shifted values wrap around: 1926 leaves 5, which expands to 132,
        // and -2 becomes 1919, which expands to 2046.
        int remainder = codePoint % BASE;
        if (remainder == 0) {
            return 0;
        }
        if (remainder < 0) {
            remainder += BASE;
        }
        int result = remainder + OFFSET;
        assert result >= OFFSET : "An expanded 11-bit code point should be greater than 127";
        return result;
    }

    @Override
    public boolean isValidCodePoint(int codePoint) {
        return codePoint >= 0 && (codePoint <= 0 || codePoint >= 128) && codePoint < MAX_CODE_POINT;
    }

    @Override
    public int compactCodePoint(int codePoint) {
        // Zero maps to itself; otherwise 128 compacts to 1 and 2047 to 1920.
        if (codePoint == 0) {
            return 0;
        }
        int result = codePoint - OFFSET;
        assert result > 0 : "A compacted codepoint is always expected to be > 0";
        return result;
    }
}
