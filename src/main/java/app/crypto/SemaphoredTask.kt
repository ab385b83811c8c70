/*
 * Takes semaphoreCount permits, then queues a CallbackRunner for this task on the controller's
 * looper.
 */
package app.crypto

import java.util.concurrent.Semaphore

class SemaphoredTask<E>(val controller: BluetoothModeController, val permits: Semaphore, val semaphoreCount: Int, val task: () -> E?) : () -> Unit {

    override fun invoke() {
        // Blocks the invoking thread until enough permits are free.
        permits.acquire(semaphoreCount)
        controller.looper.execute(CallbackRunner(this))
    }
}
