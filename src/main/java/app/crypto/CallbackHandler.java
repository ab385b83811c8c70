package app.crypto;

import android.os.Handler;

/**
 * Dispatcher backed by the given Handler.
 */
public class CallbackHandler extends HandlerThreadBase {
    public CallbackHandler(final Handler handler) {
        this.handler = handler;
    }
}
