package app.crypto;

/**
 * A code-point mapper of the hidden-string transforms. The strings stay hidden (no decoder is kept), so it takes in
 * every code point and hands back the one it is given.
 */
public class ByteMapper extends CodePointMapper {
    @Override
    public int getMaxCodePoint() {
        // One past the highest code point, so every valid code point lies below it.
        return Character.MAX_CODE_POINT + 1;
    }

    @Override
    public boolean isSupplementary(int codePoint) {
        // Every code point is accepted, whatever its value.
        return true;
    }

    @Override
    public int toCompact(int codePoint) {
        return codePoint;
    }

    @Override
    public int fromCompact(int codePoint) {
        return codePoint;
    }
}
