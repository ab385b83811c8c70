/*
 * Adds one callback, onUpdateRequired, to the lock listener contract.
 */
package com.ixvobex.smartphone_key.listeners;

public interface LockListenerV2 extends LockListener {
    void onUpdateRequired();
}
