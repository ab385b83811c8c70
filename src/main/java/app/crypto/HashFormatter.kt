package app.crypto

/**
 * Formats an object's hash code for the log.
 */
object HashFormatter {
    /**
     * Negative hashes print as two's complement: -1 gives "ffffffff", 255 gives "ff".
     */
    fun format(hash: Int): String = Integer.toHexString(hash)
}
