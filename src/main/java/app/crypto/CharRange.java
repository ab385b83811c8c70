package app.crypto;

/**
 * Code-point range of the hidden-string transformers. The strings stay hidden (no decoder is kept), so both maps
 * hand back the code point they are given.
 */
public class CharRange {
    private static final CharRange ANY = new CharRange();

    /**
     * The same shared instance is returned for every code point, so the argument is unused.
     */
    public static CharRange forCodePoint(int codePoint) {
        return ANY;
    }

    /**
     * Both maps return their argument unchanged, so any code point round-trips.
     */
    public int toOffset(int codePoint) {
        return codePoint;
    }

    public int fromOffset(int offset) {
        return offset;
    }
}
