package app.crypto;

/**
 * An entry of StringDecoder's two-key table. The strings stay hidden (no decoder is kept), so it hands back the text
 * it is given.
 */
public class FirstPairTransform extends CharPairTransformer {
    /**
     * Hands back the source unchanged; both key chars are ignored.
     */
    @Override
    public String transform(String source, char secondary, char flag) {
        return source;
    }
}
