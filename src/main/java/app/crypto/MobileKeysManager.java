package app.crypto;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches endpoint info and mobile keys and notifies listeners when the secure element changes.
 */
public class MobileKeysManager extends BaseKeysManager implements SharedPreferences.OnSharedPreferenceChangeListener, SecureElementListener {

    private static final Logger LOG = LoggerFactory.getLogger(MobileKeysManager.class);

    private final Executor executor;
    private final Set<MobileKeysListener> listeners = new HashSet<MobileKeysListener>();
    private final StoredSettings storedSettings;

    private EndpointInfo endpointInfo;
    private List<MobileKey> mobileKeys;


    public MobileKeysManager(SeosSessionManager seosSession, SessionHandler sessionHandler, ApiConfiguration configuration, Queue<PendingRequest> queue, SeosIdMap seosIdMap, StoredSettings storedSettings,
                             Scheduler scheduler ,SecureElementFactory secureElementConfigurator, MobileKeyLoader mobileKeyLoader, EndpointInfoFactory endpointFactory, Executor executor,
                             RetryPolicy policy, ConnectionGuard connectionGuard) {
       super(seosSession, sessionHandler, configuration, queue, seosIdMap, storedSettings, scheduler, secureElementConfigurator, mobileKeyLoader, endpointFactory, policy, connectionGuard);
       this.storedSettings = storedSettings;
       this.executor = executor;
    }

    @Override
    public void addListener(MobileKeysListener listener) {
        synchronized ( this.listeners ) {
            this.listeners.add(listener);
        }
    }

    /**
     * @throws MobileKeysException for any API related errors
     * @return information about seos endpoint
     */
    @Override
    public synchronized EndpointInfo getEndpointInfo () throws MobileKeysException {
        if (this.endpointInfo == null) {
            this.endpointInfo = super.getEndpointInfo();
        }
        return this.endpointInfo;
    }

    /**
     * @throws MobileKeysException for any API related errors
     * @return list of MobileKey objects
     */
    @Override
    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (this.mobileKeys == null) {
            this.mobileKeys = super.listMobileKeys();
        }
        return this.mobileKeys;
    }

    @Override
    public synchronized void onSecureElementChange() {
        // bit 1: endpoint info changed, bit 2: mobile keys changed
        int changeType = 0;
        try {
            if (refreshEndpointInfo()) {
                changeType = 1;
            }
            if (refreshMobileKeys()) {
                changeType |= 2;
            }
        } catch (Exception e) {
        } finally {
            if (changeType != 0) {
                notifyListeners(changeType);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key != null && key.endsWith(StringCipher.decode("", '\u00f6', '\u0002'))) {
            EndpointInfo info = this.endpointInfo;
            if (info != null && !StringCipher.decode("", '(', '\u0002').equals(info.getSeosId())) {
                info.setLastServerSyncTime(this.storedSettings.getLongValue(info.getSeosId()));
            }
        }
    }

    @Override
    public void removeListener(MobileKeysListener listener) {
        synchronized ( this.listeners ) {
            this.listeners.remove(listener);
        }
    }

    private boolean refreshEndpointInfo () {
        boolean changed = false;
        try {
            EndpointInfo old = this.endpointInfo;
            this.endpointInfo = super.getEndpointInfo();
            changed = this.endpointInfo != null && !this.endpointInfo.equals(old);
        } catch (Exception e) {
            this.endpointInfo = null;
        }
        return changed;
    }

    private boolean refreshMobileKeys () {
        boolean changed = false;
        try {
            List<MobileKey> old = this.mobileKeys;
            this.mobileKeys = super.listMobileKeys();
            changed = !this.mobileKeys.equals(old);
        } catch (Exception e) {
            this.mobileKeys = null;
        }
        return changed;
    }

    private void notifyListeners(final int changeType) {
        class Notifier implements Runnable {
            @Override
            public void run() {
                synchronized ( listeners ) {
                    for (MobileKeysListener listener : listeners) {
                        listener.onMobileKeysChanged(changeType);
                    }
                }
            }
        }

        this.executor.execute(new Notifier());
    }

}
