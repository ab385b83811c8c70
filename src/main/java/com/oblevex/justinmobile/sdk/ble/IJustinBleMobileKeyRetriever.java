package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Provides the Mobile Key for the lock that was found.
 */
public interface IJustinBleMobileKeyRetriever {

    /** lockName: the name the lock advertises. */
    MobileKey getMobileKey(String lockName) throws JustinException;
}
