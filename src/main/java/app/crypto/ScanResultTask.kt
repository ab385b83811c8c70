/*
 * Turns one BLE scan result into a pooled packet on whatever thread runs it. The packet is handed
 * to the owning scanner and then recycled as soon as addCallback returns.
 */
package app.crypto

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import ble.BleScanner

class ScanResultTask(
    val owner: BleScanner, val result: ScanResult
) : Runnable {
    @SuppressLint("MissingPermission")
    override fun run() {
        try {
            val packet = PooledPacket.obtain(result.device.address,
                result.rssi + BleScanner.rssiToLevel(result.rssi),
                result.scanRecord!!.bytes,
                result.timestampNanos / 1_000_000
            )
            owner.addCallback(packet)
            packet.recycle()
        } catch (e: SecurityException) {
            e.message
        }
    }
}
