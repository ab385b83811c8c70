package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.BleSessionReport

/**
 * The hook around one opening through readers (NFC, network or BLE): reset or prepared when the opening's first
 * reader session opens, sent, executed or completed when its last one ends, which hands the keys their
 * post-opening work (the readback).
 */
class OpeningHook(private val store: MobileKeys) {

    // Nothing is kept across an opening.
    fun reset() {}

    fun prepare() = reset()

    /**
     * Each of send, execute and complete schedules a readback, so calling several of them
     * schedules several.
     */
    fun send() = store.scheduleReadback()

    fun execute() = send()

    /**
     * The report and time are not used.
     */
    fun complete(report: BleSessionReport, time: Long) = send()
}
