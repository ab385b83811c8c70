package app.crypto

import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject
import org.slf4j.LoggerFactory

/**
 * Logs the Seos objects that SeosObjectLabeler labels.
 */
class SeosLogger private constructor() {
    companion object {
        private val logger = LoggerFactory.getLogger(SeosLogger::class.java)

        @JvmField
        val instance = SeosLogger()

        /** The label of oid: its dotted form. */
        fun logOid(seosLogger: SeosLogger, oid: Oid): String? = oid.toString().also { logger.debug("{}", it) }

        fun logUnsupported(seosLogger: SeosLogger) {
            logger.debug("unsupported Seos object")
        }
    }
}

/**
 * Describes a Seos object by its tag and data.
 */
object SeosObjectDescriber {
    /**
     * The description is whatever the Seos object's toString gives.
     */
    fun describe(seosObject: SeosObject): String = seosObject.toString()
}
