/*
 * Declares what callers use to reach readers. It has properties for the scan and NFC settings and
 * queries for the readers in range and the scan state. It has switches for card emulation and for
 * network openings via NFC, and calls that start or stop scanning and open a reader. MobileKeysApi
 * supplies the implementation it builds during initialisation.
 */
package com.assaabloy.mobilekeys.api

import android.app.Notification
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters

/**
 * Controls how the device reaches readers: BLE scanning, NFC card emulation and network readers.
 */
interface ReaderConnectionController {
    val scanConfiguration: ScanConfiguration

    val nfcParameters: NfcParameters

    fun countReaders(): Int

    fun disableHce()

    fun enableHce()

    fun disableNetworkOpeningsViaNfc()

    fun enableNetworkOpeningsViaNfc()

    fun getNetworkParameters(): NetworkParameters

    fun isScanning(): Boolean

    fun listReaders(): List<Reader>

    fun openNetworkReader(url: String)

    fun openReader(reader: Reader, type: OpeningType)

    fun startForegroundScanning(notification: Notification?)

    fun startScanning()

    fun stopScanning()
}
