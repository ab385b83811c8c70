/*
 * Builds a configuration with a code and a name entry, whose Kind the companion derives from the
 * level.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

internal class LevelConfig : ConfigBase {
    constructor(code: Int, level: Int): super(fromLevel(level), KEY_CODE to code, KEY_NAME to 0)
    constructor(code: Int, level: Int, errorCode: InternalErrorCode):
        super(fromLevel(level), KEY_CODE to code, KEY_NAME to errorCode.name)

    companion object {
        private val KEY_CODE =  StringDecoder.decodeString("", '\u0089', '\u00e7', '\u0003')
        private val KEY_NAME = StringDecoder.decodeString("", 'L', '\u00e3', '\u0001')
        private var MAX_LEVEL = 2

        // Levels up to MAX_LEVEL (2) look up the Kind named by a decoded prefix plus the level's
        // digits, so level 1 gives the prefix followed by "1", and level 3 or above gives
        // OVER_MAX. Negative levels also take the first branch, and valueOf throws
        // IllegalArgumentException when no Kind has the built name.
        private fun fromLevel(level: Int): BaseConfig.Kind {
            return if (level <= MAX_LEVEL)
                BaseConfig.Kind.valueOf(StringBuilder(StringDecoder.decodeString("", 'I', '\u00f9', '\u0002')).append(level).toString())
            else
                BaseConfig.Kind.OVER_MAX
        }
    }
}
