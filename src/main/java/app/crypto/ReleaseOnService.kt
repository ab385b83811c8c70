/*
 * Releases one semaphore permit per service-added callback, whatever the status, so a thread
 * waiting on it continues.
 */
package app.crypto

import android.bluetooth.BluetoothGattService
import java.util.concurrent.Semaphore

class ReleaseOnService(val semaphore: Semaphore) : (Int, BluetoothGattService) -> Unit {
    override fun invoke(status: Int, service: BluetoothGattService) {
        semaphore.release()
    }
}
