package app.crypto;

/**
 * Builds strings from encoded format patterns.
 */
public class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Formats two values.
     */
    public static String formatPair(String format, String arg1) {
        return String.format(StringDecoder.decodeChars("", '\u001a', '\0'), format, arg1);
    }

    /**
     * Format three values.
     */
    public static String formatTriple(String format, String arg1, String arg2) {
        return String.format(StringDecoder.decodeChars("", 'G', '\u0004'),
            format, arg1, arg2);
    }

    /**
     * Formats four values; the third one gets a prefix when present and is left empty otherwise.
     */
    public static String formatQuadWithOptional(String format, String arg1, String arg2, String arg3) {
        return String.format(StringDecoder.decodeString("",
            '\u00dc', '\u00cb', '\u0002'),
            format, arg1,
            arg2 != null ? new StringBuilder(StringDecoder.decodeChars("\r", '`', '\u0001')).append(arg2).toString() : "",
            arg3);
    }

    /**
     * Formats two values.
     */
    public static String formatPairSpaced(String format, String arg1) {
        return String.format(StringDecoder.decodeChars("", '\u00b1', '\u0004'),
            format, arg1);
    }

    /**
     * Formats three values.
     */
    public static String formatTripleCompact(String format, String arg1, String arg2) {
        return String.format(StringDecoder.decodeChars("",
            'x', '\u0004'),
            format, arg1, arg2);
    }

    /**
     * Formats three values.
     */
    public static String formatTripleSuffix(String format, String arg1, String arg2) {
        return String.format(StringDecoder.decodeChars("", 'u', '\u0004'),
            format, arg1, arg2);
    }

    /**
     * Formats four values; the third one gets a prefix when present and is left empty otherwise.
     */
    public static String formatQuadWithOptionalPrefix(String format, String arg1, String arg2, String arg3) {
        return String.format(StringDecoder.decodeString("",
            'q', 'r', '\u0003'),
            format, arg1,
            arg2 != null ? new StringBuilder(StringDecoder.decodeChars("", 'G', '\u0003')).append(arg2).toString() : "",
            arg3);
    }
}
