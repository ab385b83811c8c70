/*
 * Sends analytics events to Mixpanel, with a set of super properties attached to every event. The
 * constructor creates the Mixpanel instance and registers the super properties straight away.
 * Tracked events pass through the configured filter chain, and each event that comes out is handed
 * to a TrackEventHandler. Session registration merges session properties into the super
 * properties. It tracks a SamplingEvent only when the stored sampling value reports a change.
 */
package app.crypto

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Analytics tracker implementation for Mixpanel.
 */
class MixpanelTracker(
    context: Context,
    internal val appInfo: StoredSettings,
    internal val sessionStore: Scheduler,
    private val userId: String,
    private val eventFilterParams: EventParameters,
    private val eventFilters: List<ConfigTransformer>
) : AnalyticsTracker {

    /**
     * Keyed by the same app key that is sent as a super property, and stored in the device
     * preferences.
     */
    private val samplingRule: SessionKeyStore = SessionKeyStore(buildAppKey(appInfo), PrefsDeviceStore.getPreferences(context))
    internal val mixpanel: MixpanelAPI = createMixpanel(context)
    private val debuggable: Boolean = isDebuggable(context)
    internal val logger: Logger = LoggerFactory.getLogger(MixpanelTracker::class.java)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so mixpanel and
     * debuggable are already set here. Moving this block above them would read them uninitialized.
     */
    init {
        updateSuperProperties()
    }

    override fun trackEvent(event: BaseConfig) {
        dispatchEvent(event, TrackEventHandler(this))
    }

    /**
     * Mixpanel starts a timer for this name, and the next tracked event with the same name carries
     * the elapsed duration.
     */
    override fun startTimedEvent(event: BaseConfig.TimedEvent) {
        mixpanel.timeEvent(event.eventName)
    }

    override fun registerSessionEvent(sessionId: String, sampling: Int) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(sessionId))

        // A SamplingEvent is tracked only when saveKeyIfChanged returns true, so repeated sessions
        // with the same sampling value emit nothing.
        if (samplingRule.saveKeyIfChanged(sampling)) {
            trackEvent(SamplingEvent(sampling))
        }
    }

    override fun updateSuperProperties() {
        val properties = mutableMapOf<String, Any>(
            StringDecoder.decodeKeyed("", '9', 'U', '\u0002') to userId,
            StringDecoder.decode("", ';', '\u0002') to appInfo.description,
            StringDecoder.decode("", '>', '\u0002') to buildAppKey(appInfo),
            StringDecoder.decode("", '\u00b2', '\u0001') to appInfo.buildLabel,
            StringDecoder.decode("", '\u00b8', '\u0001') to FORCE_ATTESTATION_ERROR,
            StringDecoder.decode("", 'a', '\u0004') to debuggable
        )

        // When customEventValue returns null, nothing is added to the map and a super property is
        // unregistered instead.
        eventFilterParams.customEventValue()?.let {
            properties[StringDecoder.decodeKeyed("", '\u00b9', '\u00fa', '\u0001')] = it
        } ?: run {
            mixpanel.unregisterSuperProperty(StringDecoder.decodeKeyed("", '\u00f0', '\u00e2', '\u0000'))
        }

        // Mixpanel merges this map into the existing super properties, overwriting entries with
        // the same keys.
        mixpanel.registerSuperPropertiesMap(properties)
    }

    override fun registerUserId(id: String) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(id))
    }

    private fun isDebuggable(context: Context) =
        context.applicationInfo.flags.hasFlag(ApplicationInfo.FLAG_DEBUGGABLE)

    /**
     * For example, flags 6 and FLAG_DEBUGGABLE 2 give 2, so the result is true, while flags 4 give
     * 0, so it is false.
     */
    fun Int.hasFlag(flag: Int) = (this and flag) != 0

    /**
     * A null id leaves the id entry out, but the second entry is always added with a fixed value.
     */
    private fun buildSuperProperties(id: String?): MutableMap<String, Any> {
        val properties = mutableMapOf<String, Any>()

        if (id != null) {
            properties[StringDecoder.decodeKeyed("", '\u0097', '\u0091', '\u0002')] = id
        }
        properties[StringDecoder.decodeKeyed("", '\u00ae', 'q', '\u0001')] = ""

        return properties
    }

    /**
     * Concatenates name, certificate, keyId and description in that order. Changing the order
     * changes the key that the sampling store is looked up by.
     */
    private fun buildAppKey(appInfo: StoredSettings) = buildString {
        append(appInfo.name)
        append("")
        append(appInfo.certificate)
        append("")
        append(appInfo.keyId)
        append("")
        append(appInfo.description)
    }

    /**
     * Mixpanel's getInstance returns a shared instance per context and project token, so trackers
     * built with the same context share it.
     */
    private fun createMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(context, StringDecoder.decodeKeyed("", '\u009c', '\u000f', '\u0003'))
    }

    // Runs the event through every filter in order, then hands each resulting event to the block.
    private inline fun dispatchEvent(event: BaseConfig, block: (BaseConfig) -> Unit) {
        // Each filter receives the previous filter's output, so the order of eventFilters matters.
        // An empty filter list dispatches the original event unchanged.
        var iterable = event.asSingletonIterable()

        for (filter in eventFilters) {
            iterable = filter.transform(iterable)
        }

        // If a filter yields no events, the block never runs and nothing is tracked.
        iterable.forEach(block)
    }

    companion object {
        /**
         * Always sent as false in the super properties that updateSuperProperties registers.
         */
        private const val FORCE_ATTESTATION_ERROR = false

        private val KEY_EVENT: String = StringDecoder.decode("", '\u00ef', '\u0002')
        private val KEY_VERSION: String = StringDecoder.decode("", '\u00b3', '\u0001')
        private val KEY_BUILD: String = StringDecoder.decode("", '+', '\u0003')
        private val KEY_DEVICE: String = StringDecoder.decodeKeyed("", '\u00c1', '\u00fb', '\u0000')
        private val KEY_LOCALE: String = StringDecoder.decode("", '\u00ad', '\u0000')
        private val KEY_MODEL: String = StringDecoder.decode("", '\u00d4', '\u0004')
        private val KEY_OS: String = StringDecoder.decodeKeyed("", ',', '\u00b7', '\u0001')
        private val KEY_SDK: String = StringDecoder.decode("", '\u00fb', '\u0002')
        private val KEY_APP: String = StringDecoder.decode("", '\u000c', '\u0004')
        private val KEY_BRAND: String = StringDecoder.decode("", '#', '\u0002')
        private val KEY_TOKEN: String = StringDecoder.decode("", 'y', '\u0004')
        private val KEY_SUPER: String = StringDecoder.decodeKeyed("", '\u00ed', '\u00aa', '\u0002')
    }

}
