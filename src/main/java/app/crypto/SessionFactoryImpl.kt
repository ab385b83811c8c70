/*
 * Builds OpeningResultCollector instances that share one EventDispatcher and differ only in which
 * credential stores, and whether a callback, they are given.
 */
package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/**
 * Creates result collectors, either over the local credential stores or over a given credential provider.
 */
class SessionFactoryImpl(
    private val context: Context,
    private val config: EventDispatcher
) : SessionFactory {

    /**
     * Each call makes three fresh stores from the context, in this order: CredentialStore2, the
     * preference store, then the migrator.
     */
    override fun createSession(): OpeningResultCollector = OpeningResultCollector(
        listOf(
            CredentialStore2(context),
            PreferenceCredentialStore(context),
            CredentialMigrator(context)
        ),
        config
    )

    /**
     * Uses one store wrapping the given credential provider, and hands the callback to the
     * collector alongside the shared dispatcher.
     */
    override fun createSessionWithProperties(
        callback: MobileKeysCallback,
        remoteClient: RemoteClient,
        settings: EndpointContext,
        credentialProvider: StoredSettings,
        pendingRequests: Queue<PendingRequest>,
        properties: List<ApplicationProperty>
    ): OpeningResultCollector = OpeningResultCollector(
        listOf(ProvidedCredentialStore(credentialProvider)),
        config,
        callback
    )
}
