/*
 * Collects Closeable objects registered through bind and closes them in reverse order of
 * registration when the scope itself is closed.
 */
package app.crypto

import java.io.Closeable

class CloseableScope : Closeable {
    private val closeables = mutableListOf<Closeable>()
    fun <T : Closeable> T.bind(): T {
        closeables.add(this)
        return this
    }
    override fun close() {
        var result: Throwable? = null
        // Every closeable is tried even if an earlier one throws, and only the first error is
        // rethrown once all have been tried.
        for (closeable in closeables.asReversed()) {
            try {
                closeable.close()
            } catch (error: Throwable) {
                if (result == null) {
                    result = error
                }
            }
        }
        if (result != null) {
            throw result
        }
    }
}
