/*
 * Renders a throwable's full stack trace, including its causes, into a String.
 */
package app.crypto

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Provides formatting for exceptions.
 */
object ExceptionFormatter {

    @JvmStatic
    fun getStackTraceString(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
