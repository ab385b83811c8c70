package com.oblevex.justinmobile.sdk.common;

/**
 * The parameters that customise a lock opening. No option is defined yet: an opening with parameters runs as one
 * without.
 */
public class LockOpeningParams {
}
