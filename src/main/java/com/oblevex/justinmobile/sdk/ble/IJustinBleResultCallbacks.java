package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Is told the result of an opening, on the main thread.
 */
public interface IJustinBleResultCallbacks {

    void onSuccess(Result result);

    /**
     * Carries the lock's error code when the lock answered with FAILURE.
     */
    void onFailure(JustinException exception);
}
