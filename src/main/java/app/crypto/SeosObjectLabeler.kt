/*
 * Returns the logger's label for an Oid; every other Seos object is logged as unsupported and
 * yields null.
 */
package app.crypto

import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject

object SeosObjectLabeler : (SeosObject) -> String? {
    override fun invoke(seosObject: SeosObject): String? {
        when (seosObject) {
            is Oid -> {
                return SeosLogger.logOid(SeosLogger.instance, seosObject)
            }

            else -> {
                // This branch covers every non-Oid type, so callers must handle null.
                SeosLogger.logUnsupported(SeosLogger.instance)
                StringBuilder(decodeString("", 'J', '$', '\u0001'))
                    .append(SeosObjectDescriber.describe(seosObject))
                return null
            }
        }
    }
}
