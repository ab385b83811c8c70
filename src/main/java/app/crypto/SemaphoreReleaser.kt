/*
 * Wraps a semaphore so that calling the object releases one permit.
 */
package app.crypto

import java.util.concurrent.Semaphore

class SemaphoreReleaser(private val semaphore: Semaphore) : () -> Unit {
    override fun invoke() {
        semaphore.release()
    }
}
