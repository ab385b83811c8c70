package com.alrivo.smartLockModule;

/**
 * What a lock manager reports to the screen that started it. Error codes are Defines.ERROR_* values, or a vendor
 * code plus Defines.ERROR_SALTO_ERROR_CODE / Defines.ERROR_HAEFELE_ERROR_CODE.
 */
public interface LockManagerDelegate {
    /**
     * During the AS flow, SmartLockActivity passes callbackString on to ASLockManager.openLock.
     */
    void keyIsFound(String callbackString);

    void keyIsNotFound(int code);

    void lockDidError(int errorCode);

    void lockIsSearching();

    void lockIsOpening();

    void lockIsOpen();

    void lockIsActive();
}
