/*
 * Handles a Throwable by only fetching the logger from LoggerHolder.
 */
package app.crypto

object ErrorReporter : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        LoggerHolder.getLogger()
    }
}
