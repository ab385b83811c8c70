/*
 * Builds an INT_INT configuration holding a code, a name entry and a count, and hands ConfigBase
 * these three key-value pairs in that fixed order.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

internal class CountedErrorConfig : ConfigBase {
    /**
     * Without an error code, the name entry holds the integer 0 rather than a name string.
     */
    constructor(code: Int, count: Int): super(BaseConfig.Kind.INT_INT, KEY_CODE to code, KEY_NAME to 0, KEY_COUNT to count)
    constructor(code: Int, errorCode: InternalErrorCode, count: Int):
        super(BaseConfig.Kind.INT_INT, KEY_CODE to code, KEY_NAME to errorCode.name, KEY_COUNT to count)

    companion object {
        private val KEY_CODE =  StringDecoder.decodeChars("", '\u0012', '\u0002')
        private val KEY_NAME = StringDecoder.decodeChars("", '\u00f1', '\u0001')
        private val KEY_COUNT = StringDecoder.decodeChars("", '\u00ab', '\u0005')
    }
}
