package app.crypto;

/**
 * The string decoder under the name the Kotlin files of app.crypto and ble call it by; both members hand over to
 * StringDecoder.
 */
public class oooomm extends StringDecoder {
    public static String bД0414ДДД04140414(String data, char mask1, char mask2, char decId) {
        return decodeString(data, mask1, mask2, decId);
    }

    public static String bДД0414ДД04140414(String data, char mask, char decId) {
        return decodeChars(data, mask, decId);
    }
}
