package app.crypto;

/**
 * An entry of StringDecoder's one-key table. The strings stay hidden (no decoder is kept), so it hands back the text
 * it is given.
 */
public class FirstCharTransform extends Transformer {
    /**
     * Hands back the source unchanged, so a null source stays null; initial is ignored.
     */
    @Override
    public String transform(String source, char initial) {
        return source;
    }
}
