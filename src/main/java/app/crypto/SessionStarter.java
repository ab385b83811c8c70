/*
 * Syncs all data against the secure element, then returns an adapter around the stored callback.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class SessionStarter implements CapabilityProvider {
    private final SeosSessionManager secureElement;
    private final MobileKeysCallback callback;

    public SessionStarter(SeosSessionManager secureElement, MobileKeysCallback callback) {
        this.secureElement = secureElement;
        this.callback = callback;
    }

    @Override
    public FlagSource execute() {
        // The sync runs synchronously before the adapter is created, so it has finished by the
        // time execute returns.
        new ReadbackSync(secureElement).syncAll();
        return new KeysCallbackAdapter(callback);
    }
}
