/*
 * Specializes the device scanner for readers: each new entry wraps the scanned descriptor and its
 * name with a signal filter made for that address.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

/**
 * Keeps discovered readers, giving each one a signal filter from the given creator.
 */
class ReaderFactory(
    scanConfig: ScanConfig,
    taskExecutor: TaskExecutor,
    listener: ScannedDeviceListener,
    eventSink: ConnectionStateListener,
    private val filterCreator: SignalFilterCreator
) : DeviceScanner<Reader>(scanConfig, taskExecutor, listener, eventSink) {

    override fun createEntry(address: String, descriptor: CredentialEntry): ScannedReader =
        ScannedReader(address, descriptor.getName(), descriptor, filterCreator.createFilter(address))

    /**
     * Returns a snapshot instead of the stored reader, and assumes every entry came from
     * createEntry; any other Reader type throws ClassCastException.
     */
    override fun prepareEntry(entry: Reader): Reader =
        (entry as ScannedReader).snapshot()
}
