package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeys;

/**
 * What the SDK's own parts need of the MobileKeys implementation besides the public interface: the lease that BLE
 * and NFC reader sessions share, and the keys an opening's end-of-session hook ({@link OpeningHook}) works on.
 */
public interface MobileKeysImpl extends MobileKeys {
    ExpiringLease sessionLease();

    /**
     * By default the implementation itself is the store and the HCE session.
     */
    default MobileKeys getStore() {
        return this;
    }

    default MobileKeys hceSession() {
        return this;
    }

    /** The analytics that storage failures are reported to; none until the implementation hands one. */
    default EventDispatcher eventDispatcher() {
        // Callers must handle null.
        return null;
    }
}
