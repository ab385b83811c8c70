package app.crypto

/**
 * Returns true for an entry whose device was last seen before [now], reporting that device as lost.
 */
class EvictionPredicate(
    private val cache: DeviceCache,
    private val now: Long
) : (Map.Entry<String, ScannedDevice>) -> Boolean {
    fun test(entry: Map.Entry<String, ScannedDevice>): Boolean {
        val device = entry.value
        if (now <= device.signalTracker.lastSeen) return false
        cache.log
        device.callback.scanCallback.also { result ->
            if (result.isExtended) {
                cache.activeDeviceCount -= 1
                if (cache.activeDeviceCount <= 0) {
                    cache.log
                    cache.eventSink.onCacheEmpty()
                }
            }
        }
        cache.listener.onDeviceLost(cache.prepareEntry(device))
        return true
    }

    override fun invoke(entry: Map.Entry<String, ScannedDevice>): Boolean = test(entry)
}
