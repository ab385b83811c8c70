package app.crypto

class ExpiringLease(private val clock: TimeSource = SystemTimeSource()) {

    private var owner: Any? = null
    private var expiresAt = 0L
    private var lastUpdated = 0L

    // Fails when the lease is still held more than 20 seconds after it was acquired.
    private fun checkClock(now: Long) {
        if (now < expiresAt) return
        if (now > lastUpdated + 20_000L) {
            throw IllegalStateException(StringDecoder.decode("", '\u0099', 'G', '\u0000') + now + StringDecoder.decode("", '\u008e', '\u0003') + lastUpdated + StringDecoder.decode("", '\u0085', '\u0002') + expiresAt + StringDecoder.decode("", '\u00eb', '\u0004') + owner)
        }
    }

    @Synchronized
    fun acquire(who: Any): Boolean {
        val now = clock.currentTimeMillis()
        if (owner == null && now >= expiresAt) {
            owner = who
            lastUpdated = now
            return true
        }
        checkClock(now)
        return false
    }

    fun isOwnedBy(who: Any): Boolean = owner === who

    fun canStop(who: Any): Boolean = isOwnedBy(who)

    /**
     * Releases the lease held by [who] and keeps it from being acquired again
     * for [extendDuration] milliseconds.
     *
     * @return false if [who] does not hold the lease
     */
    @Synchronized
    fun extend(who: Any, extendDuration: Long = 0): Boolean {
        if (owner !== who) return false

        expiresAt = clock.currentTimeMillis() + extendDuration
        owner = null
        return true
    }

    /**
     * Releases the lease held by [who] without any further delay.
     */
    fun extendOwner(who: Any): Boolean {
        return extend(who, 0)
    }

}
