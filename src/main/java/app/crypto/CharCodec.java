package app.crypto;

/**
 * Code-point range of the hidden-string transforms. The strings stay hidden (no decoder is kept), so both maps hand
 * back the code point they are given.
 */
public class CharCodec {
    private static final CharCodec ANY = new CharCodec();

    /**
     * The same shared instance is returned for every code point, so the argument is unused.
     */
    public static CharCodec forChar(int codePoint) {
        return ANY;
    }

    /**
     * Both maps return their argument unchanged.
     */
    public int offsetOf(int codePoint) {
        return codePoint;
    }

    public int encode(int offset) {
        return offset;
    }
}
