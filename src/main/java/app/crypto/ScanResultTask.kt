package app.crypto

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult

class ScanResultTask(
    val owner: BleScanner.ScanHandler, val result: ScanResult
) : Runnable {
    @SuppressLint("MissingPermission")
    override fun run() {
        try {
            val packet = PooledPacket.obtain(result.device.address,
                rssi = result.rssi + BleScanner.RSSI_TO_LEVEL.toLevel(result.rssi),
                data = result.scanRecord!!.bytes,
                timestamp = result.timestampNanos / 1_000_000
            )
            BleScanner.deliverResult(owner.scanner, packet)
            packet.recycle()
        } catch (e: SecurityException) {
            BleScanner.getTag()
            e.message
        }
    }
}
