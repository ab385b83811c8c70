package app.crypto;

/**
 * Decoder of the hidden class and member names used by reflection. The strings stay hidden (no decoder is kept), so
 * each form hands back the text it is given.
 */
public class ClassNameResolver {
    /**
     * Every form returns data unchanged; the masks and decId never affect the result.
     */
    public static String resolveName(String data, char mask, char decId) {
        return data;
    }

    public static String resolveNameWide(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String resolveClassName(String data, char mask, char decId) {
        return data;
    }

    /**
     * The overloads with two masks also return data unchanged.
     */
    public static String resolveClassName(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String resolveMethodName(String data, char mask, char decId) {
        return data;
    }

    public static String resolveMethodName(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String resolveMemberName(String data, char mask, char decId) {
        return data;
    }
}
