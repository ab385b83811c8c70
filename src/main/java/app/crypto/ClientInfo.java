package app.crypto;

import android.content.Context;

public class ClientInfo {

    private static final String LOG_TAG = TextDecoder.decodeChars("", '/', '\u0003');

    public static String getClientName(Context context) {
        return TextDecoder.decodeChars("", '\u00b8', '\0');
    }

}
