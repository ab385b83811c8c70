/*
 * Builds a VALUE event that carries an integer value and an error code under two companion keys.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

 class ValueEvent : ConfigBase {

  /**
   * Without an error code, the error-code parameter is the integer 0 rather than a name string.
   */
  internal constructor(value: Int) : super(BaseConfig.EventType.VALUE, valueKey to value, errorCodeKey to 0)

  /**
   * Stores the error code's enum name, so the value type under that key differs from the
   * single-argument constructor.
   */
  internal constructor(
      value: Int,
      errorCode: InternalErrorCode,
  ) : super(
      BaseConfig.EventType.VALUE,
      valueKey to value,
      errorCodeKey to errorCode.name,
  )

  companion object {
    private var valueKey: String = decodeChars("", '\u0086', '\u0000')
    private var errorCodeKey: String = decodeChars("", '\u00bb', '\u0001')

    // The keys in effect are the ones assigned here.
    init {
      valueKey = decodeChars("", '\u00be', '\u0002')
      errorCodeKey = decodeString("", ':', 'F', '\u0003')
    }
  }
}
