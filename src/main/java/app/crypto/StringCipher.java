package app.crypto;

/**
 * The string decoder under the name some callers use: decode is StringDecoder's. The strings stay hidden (no decoder
 * is kept), so decodeExtended hands back the text it is given.
 */
public class StringCipher extends StringDecoder {
    /**
     * Returns data as given, whatever the masks and decId.
     */
    public static String decodeExtended(String data, char mask1, char mask2, char decId) {
        return data;
    }
}
