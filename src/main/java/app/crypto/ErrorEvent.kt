/*
 * Builds an ERROR event whose parameters are a message text and the exception's error-code name,
 * and whose only number is a count of 1. params runs before the superclass constructor and
 * supplies both pairs, so the event's parameters are fixed once it is built.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import app.crypto.ExceptionFormatter.getStackTraceString
import java.util.Collections

internal class ErrorEvent(
    exception: ApiException?,
    code: Int?
) : ConfigBase(BaseConfig.EventType.ERROR, *params(exception, code)) {

  /**
   * Passes a null code, so the message holds only the stack trace text.
   */
  constructor(exception: ApiException?): this(exception, null)

  override val numbers: Map<String, Number>
    get() = Collections.singletonMap(countKey, 1)

  companion object {

    private var errorKey: String = decodeString("", '\u000b', '\u00c8', '\u0003')
    private var messageKey: String = decodeChars("", '4', '\u0004')
    private var countKey: String = decodeString("", '~', 'w', '\u0002')

    // The keys in effect are the ones assigned here.
    init {
      errorKey = decodeChars("", 'J', '\u0000')
      messageKey = decodeChars("", '\u00b0', '\u0002')
      countKey = decodeString("", '\u00db', 'v', '\u0001')
    }

    private fun params(
        exception: ApiException?,
        code: Int?
    ): Array<Pair<String, String>> {

      val sb = StringBuilder()
      // With a code, the message starts with the code set between two fixed pieces of text;
      // without one, it starts empty.
      val message = sb.append(
          code?.let { i ->
            decodeString("", '\u008b', '#', '\u0003') + i + decodeChars("", '\u00bb', '\u0002')
          } ?: "",
      )
      val stackTraceString = exception?.let { getStackTraceString(it) } ?: ""
      val text = message.append(stackTraceString).toString()
      // With a null exception, both the stack trace text and the error name are empty strings.
      val name = exception?.errorCode?.name ?: ""
      return arrayOf(messageKey to text, errorKey to name)
    }
  }
}
