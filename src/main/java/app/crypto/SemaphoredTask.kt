package app.crypto

import java.util.concurrent.Semaphore

class SemaphoredTask<E>(val controller: BluetoothModeController<E>, val permits: Semaphore, val semaphoreCount: Int, val task: () -> E?) : () -> Unit {

    override fun invoke() {
        permits.acquire(semaphoreCount)
        BluetoothModeController.getDeviceStore(controller).execute(SemaphoredTaskRunnable(this))
    }
}
