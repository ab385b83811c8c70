/*
 * Wraps a list of names into an EVENTS event as a single keyed parameter.
 */
package app.crypto

internal class EventNamesEvent(names: List<String>) :
    ConfigBase(
        BaseConfig.EventType.EVENTS,
        decodeChars("", '\u0092', '\u0004') to
            names,
    ) {

  companion object {

    val EVENT_NAME: String = decodeString("", '\u00f0', 'u', '\u0001')
  }
}
