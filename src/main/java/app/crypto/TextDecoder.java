package app.crypto;

/**
 * The string decoder under the name some callers use: decodeChars and decodeString are StringDecoder's. The strings
 * stay hidden (no decoder is kept), so decodeCharsWithSeed hands back the text it is given.
 */
public class TextDecoder extends StringDecoder {
    /**
     * Returns data as given, whatever the masks and decId.
     */
    public static String decodeCharsWithSeed(String data, char mask1, char mask2, char decId) {
        return data;
    }
}
