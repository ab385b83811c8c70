package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/**
 * Creates result collectors, either over the local credential stores or over a given credential provider.
 */
class SessionFactory2(
    private val context: Context,
    private val config: CollectorConfig
) : SessionFactory {

    override fun createSession(): OpeningResultCollector2 = OpeningResultCollector2(
        listOf(
            CredentialStore2(context),
            PreferenceCredentialStore(context),
            CredentialMigrator(context)
        ),
        config
    )

    override fun createSessionWithProperties(
        callback: MobileKeysCallback,
        remoteClient: RemoteClient,
        settings: SessionSettings,
        credentialProvider: CredentialProvider,
        pendingRequests: Queue<PendingRequest>,
        properties: List<ApplicationProperty>
    ): OpeningResultCollector2 = OpeningResultCollector2(
        listOf(ProvidedCredentialStore(credentialProvider)),
        config,
        callback
    )
}
