package app.crypto;

/**
 * A code-point category of the hidden-string ciphers. The strings stay hidden (no decoder is kept), so it takes in
 * every code point and hands back the one it is given.
 */
public class ZeroWidthCategory extends CharCategory {
    @Override
    public int getBase() {
        // One past the highest code point, so every code point from 0 to 0x10FFFF lies below the
        // base.
        return Character.MAX_CODE_POINT + 1;
    }

    @Override
    public int compactCodePoint(int codePoint) {
        return codePoint;
    }

    @Override
    public int expandCodePoint(int codePoint) {
        return codePoint;
    }

    @Override
    public boolean isValidCodePoint(int codePoint) {
        return true;
    }
}
