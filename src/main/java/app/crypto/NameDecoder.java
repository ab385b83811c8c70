package app.crypto;

/**
 * Decoder of the hidden reflection names. The strings stay hidden (no decoder is kept), so both forms hand back the
 * text they are given.
 */
public class NameDecoder {
    public static String decodeName(String data, char mask, char decId) {
        // Hands back data unchanged; the mask and id chars are ignored.
        return data;
    }

    public static String decodeNameWithSeed(String data, char mask1, char mask2, char decId) {
        return data;
    }
}
