/*
 * Tracks scanned devices by address in a synchronized, insertion-ordered map, turning each scan
 * packet into a new or updated entry and pruning stale entries on a repeating cleanup task.
 * onScanResult parses the packet's advertisement data and creates an entry through the subclass's
 * createEntry when the address is new. It then updates the entry, reports connection-state events
 * to eventSink and passes the subclass's prepareEntry result to listener as added or refreshed.
 * start schedules the cleanup that reaches removeExpired, stop cancels it, and clear drops all
 * entries.
 */
package app.crypto

import java.util.Collections
import java.util.LinkedHashMap
import ble.SignalLevelComparator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class DeviceScanner<T : ScannedDevice>(
    private val config:   ScanConfig,
    taskExecutor:         TaskExecutor,
    internal val listener: ScannedDeviceListener,
    internal val eventSink: ConnectionStateListener
) {

    private val entries = Collections.synchronizedMap(LinkedHashMap<String, T>())
    /**
     * The tick's lambda forwards the timestamp it receives to removeExpired.
     */
    private val expiryTick = TickCallback(entries, handler@{ timestamp ->
        removeExpired(timestamp)
    })
    /**
     * Counts entries whose credentials were extended when first created; clear resets it to zero.
     */
    internal var activeDeviceCount = 0
    internal val cleanupScheduler = RescheduledTask(taskExecutor, expiryTick, config.scanCleanupInterval(), true)
    private val advertisementParser = AdvertisementParser(config.defaultAdvertisementVendorData())
    internal val log: Logger = LoggerFactory.getLogger(DeviceScanner::class.java)
    abstract fun prepareEntry(entry: T): T
    abstract fun createEntry(address: String, descriptor: CredentialEntry): T
    private fun hasEntries() = entries.isNotEmpty()
    private fun sortEntries(): List<T> = entries.values.sortedWith(SignalLevelComparator())

    private fun scheduleCleanup() = cleanupScheduler.reschedule()

    fun findByAddress(address: String): T? {
        // This is a case-insensitive linear scan over all entries, while onScanResult keys the map
        // by the exact address string.
        return entries.values.find { it.address().equals(address, ignoreCase = true) }
    }

    open fun start() {
        // Cancelling first means start always follows the same cancel-then-reschedule order,
        // however many times it is called.
        cleanupScheduler.cancel()
        scheduleCleanup()
    }

    open fun stop() {
        cleanupScheduler.cancel()
    }

    open fun clear() {
        entries.clear()
        activeDeviceCount = 0
    }

    fun getSortedDevices(): List<T> {
        return sortEntries()
    }

    fun onScanResult(packet: PooledPacket): T {
        // This is captured before insertion, so onConnecting fires only for the first packet after
        // the map was empty.
        val wasEmpty = entries.isEmpty()
        val address = packet.address
        val descriptor = advertisementParser.parseRecord(packet.data)
        var entry = entries[address]
        var isAdded = entry == null
        if (entry == null) {
            entry = createEntry(address, descriptor)
            if (entry.descriptor.credentials.isExtended) {
                activeDeviceCount++
            }
            entries[address] = entry
        }
        entry.updateFrom(packet, descriptor, config.rssiSensitivity())
        if (wasEmpty) {
            eventSink.onConnecting()
        }
        // Every scan result ends in either onConnected or onDisconnecting, depending on whether
        // any extended entry has been counted.
        if (activeDeviceCount > 0) {
            eventSink.onConnected()
        } else {
            eventSink.onDisconnecting()
        }
        val scanned = prepareEntry(entry)
        if (isAdded) {
            listener.onDeviceAdded(scanned)
        } else {
            listener.onDeviceRefreshed(scanned)
        }

        return scanned
    }

    fun removeExpired(timestamp: Long) {
        val hadEntries = hasEntries()
        // The cutoff is the tick time minus the scan timeout, for example 10000 minus 3000 gives
        // 7000, handed to EvictionPredicate.
        entries.entries.removeAll(EvictionPredicate(this, timestamp - config.scanTimeout()))
        // onDisconnected fires only on the change from some entries to none, not on every empty
        // tick.
        if (!hasEntries() && hadEntries) {
            eventSink.onDisconnected()
        }
    }
}
