package app.crypto

import android.bluetooth.BluetoothGattService
import java.util.concurrent.Semaphore

class ReleaseOnService(val semaphore: Semaphore) : (Int, BluetoothGattService) -> Unit {
    override fun invoke(p1: Int, p2: BluetoothGattService) {
        semaphore.release()
    }
}
