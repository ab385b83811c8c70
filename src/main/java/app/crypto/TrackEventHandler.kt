/*
 * Sends each event to Mixpanel under its type's eventName. Before sending, it adds the app
 * timestamp in whole hours and the current session id to a copy of the event's params.
 */
package app.crypto

import java.util.concurrent.TimeUnit

internal class TrackEventHandler(private val analytics: MixpanelTracker) :
    (BaseConfig) -> Unit {

  private fun trackEvent(event: BaseConfig) {

    // Copying keeps the added keys out of the event's own params map.
    val mutableMap: MutableMap<String?, Any?> = event.params.toMutableMap()
    mutableMap[decodeString("", 'Z', ')', '\u0001')] =
        TimeUnit.MILLISECONDS.toHours(analytics.appInfo.timestamp)
    mutableMap[decodeString("", '\u0081', '/', '\u0003')] = analytics.sessionStore.sessionId
    analytics.logger
    val plus = (decodeString("", '\u0004', '\u00d3', '\u0003') +
        event.type +
        decodeChars("", '/', '\u0003'))
    analytics.mixpanel.trackMap(event.type.eventName, mutableMap)
  }

  override fun invoke(event: BaseConfig) {

    trackEvent(event)
  }
}
