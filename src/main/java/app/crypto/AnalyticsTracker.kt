package app.crypto

/**
 * Sends analytics events; events dispatched into the SDK's analytics reach it as tracked events.
 */
interface AnalyticsTracker : EventDispatcher {
    fun trackEvent(event: BaseConfig)

    fun startTimedEvent(event: BaseConfig.TimedEvent)

    /**
     * The sampling rate is registered together with the session it belongs to.
     */
    fun registerSessionEvent(sessionId: String, sampling: Int)

    fun updateSuperProperties()

    fun registerUserId(id: String)

    /**
     * Dispatching is the same as tracking, so anything holding an EventDispatcher feeds this
     * tracker directly.
     */
    override fun dispatch(event: BaseConfig) = trackEvent(event)
}
