/*
 * Holds the single process-wide SDK instance and builds it once. initialize wires the keys manager
 * and the reader controller from shared parts: one device store, one session task runner and
 * scheduler, and one analytics tracker. Both fields are volatile and are assigned only inside the
 * synchronized initialize, so other threads see either null or the assigned object. The getters
 * return null until initialize has completed.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.crypto.BleReaderController;
import app.crypto.CachingResolver;
import app.crypto.EndpointInfoFactory;
import app.crypto.EventBus;
import app.crypto.EventFilterProcessor;
import app.crypto.LoggingProcessor;
import app.crypto.MixpanelTracker;
import app.crypto.MobileKeyLoader;
import app.crypto.MobileKeysManager;
import app.crypto.PreferenceQueue;
import app.crypto.PrefsDeviceStore;
import app.crypto.ReaderConnectionCheck;
import app.crypto.RetryPolicy;
import app.crypto.SecureElementFactory;
import app.crypto.SeosNetworkController;
import app.crypto.SeosSessionManager;
import app.crypto.SessionFactoryImpl;
import app.crypto.SessionScheduler;
import app.crypto.SessionTaskRunner;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.Arrays;

/**
 * Entry to the SDK: one instance per process, holding the endpoint's keys and the reader connection
 * controller once the SDK has been initialised with them.
 */
public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private volatile MobileKeys mobileKeys;
    private volatile ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the SDK once: the storage migrations, the device's stored settings and pending server requests, the software secure element
     * and its Seos sessions, the keys manager (registered for secure element and settings changes), analytics, and
     * the BLE reader connection controller with its network readers.
     */
    public synchronized void initialize(Context context, ApiConfiguration configuration,
                                        ScanConfiguration scanConfiguration, NfcParameters nfcParameters,
                                        NetworkParameters networkParameters) {
        // Any later call returns here and ignores its new configuration and parameters. The check
        // runs under the lock, so two threads cannot both build the SDK.
        if (isInitialized()) {
            return;
        }
        // The application context is used so that no long-lived part keeps an Activity.
        Context appContext = context.getApplicationContext();
        PrefsDeviceStore deviceStore = new PrefsDeviceStore(appContext);
        SessionTaskRunner sessionHandler = new SessionTaskRunner();
        SessionScheduler scheduler = new SessionScheduler(sessionHandler);
        MixpanelTracker analytics = new MixpanelTracker(appContext, deviceStore, scheduler, configuration.applicationId(),
                new EventParameters(null), Arrays.asList(new EventFilterProcessor(appContext,
                        configuration.applicationId()), new CachingResolver(5000), new LoggingProcessor()));
        // The session is created and executed before the secure element connection below is
        // created.
        new SessionFactoryImpl(appContext, analytics).createSession().execute();
        SecureElementFactory secureElementFactory = new SecureElementFactory(appContext);
        SecureElementConnection secureElement = secureElementFactory.createConnection(analytics);
        ReaderConnectionCheck connectionGuard = new ReaderConnectionCheck(deviceStore);
        // The same connectionGuard goes to both the session manager and the keys manager, so both
        // consult one check backed by the device store.
        SeosSessionManager seosSessionManager = new SeosSessionManager(secureElement, connectionGuard);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // deviceStore fills two of the parameters. mainHandler::post gives the manager a way to
        // run work on the main thread.
        MobileKeysManager keysManager = new MobileKeysManager(seosSessionManager, sessionHandler, configuration,
                new PreferenceQueue(appContext), deviceStore, deviceStore, scheduler, secureElementFactory,
                new MobileKeyLoader(seosSessionManager), new EndpointInfoFactory(seosSessionManager, deviceStore, null),
                mainHandler::post, RetryPolicy.create(), connectionGuard);
        keysManager.setEventDispatcher(analytics);
        // The keys manager listens to both the secure element and the device store, so changes
        // from either one reach it.
        secureElement.registerListener(keysManager);
        deviceStore.registerListener(keysManager);
        // mobileKeys is set before readerConnectionController. isInitialized stays false until the
        // next assignment, because it needs both fields.
        mobileKeys = keysManager;
        readerConnectionController = new BleReaderController(appContext, scanConfiguration, nfcParameters,
                new SeosNetworkController(networkParameters, EventBus.getInstance(appContext)));
    }

    public boolean isInitialized() {
        return mobileKeys != null && readerConnectionController != null;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
