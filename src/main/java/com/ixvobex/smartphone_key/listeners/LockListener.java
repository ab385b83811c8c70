package com.ixvobex.smartphone_key.listeners;

import com.ixvobex.smartphone_key.OpenResult;

/**
 * Receives the events of one lock operation: the lock was found, then either opened or failed.
 */
public interface LockListener {
    /**
     * Comes before either onLockOpened or onFailure.
     */
    void onDeviceFound();

    void onLockOpened(OpenResult result);

    void onFailure(OpenResult result);
}
