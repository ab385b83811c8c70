package app.crypto

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The logger of the SDK's background request errors. */
object LoggerHolder {
    @JvmStatic
    fun getLogger(): Logger = LoggerFactory.getLogger(ErrorReporter::class.java)
}
