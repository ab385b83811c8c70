/*
 * Builds an INT configuration with a code and a name entry, passed to ConfigBase as two key-value
 * pairs.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

internal class ErrorConfig : ConfigBase {
    /**
     * Here the name entry holds 0, not a string.
     */
    constructor(code: Int): super(BaseConfig.Kind.INT, KEY_CODE to code, KEY_NAME to 0)
    constructor(code: Int, errorCode: InternalErrorCode):
        super(BaseConfig.Kind.INT, KEY_CODE to code, KEY_NAME to errorCode.name)

    companion object {
        private val KEY_CODE =  StringDecoder.decodeChars("", '.', '\u0004')
        private val KEY_NAME = StringDecoder.decodeChars("", '*', '\u0000')
    }
}
