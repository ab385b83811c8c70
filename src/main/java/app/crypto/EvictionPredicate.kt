package app.crypto

/**
 * Returns true for an entry whose device was last seen before [now], reporting that device as lost.
 */
class EvictionPredicate<T : ScannedDevice>(
    private val cache: DeviceScanner<T>,
    private val now: Long
) : (Map.Entry<String, T>) -> Boolean {
    fun test(entry: Map.Entry<String, T>): Boolean {
        val device = entry.value
        if (now <= device.signalTracker.lastTimestamp) return false
        cache.log
        device.descriptor.credentials.also { result ->
            if (result.isExtended) {
                cache.activeDeviceCount -= 1
                if (cache.activeDeviceCount <= 0) {
                    cache.log
                    cache.eventSink.onDisconnecting()
                }
            }
        }
        cache.listener.onDeviceExpired(cache.prepareEntry(device))
        return true
    }

    override fun invoke(entry: Map.Entry<String, T>): Boolean = test(entry)
}
