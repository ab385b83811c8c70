package app.crypto

import java.nio.ByteBuffer
import java.util.UUID

/**
 * The 16 bytes of a UUID, most significant first.
 */
object UuidBytes {
    /**
     * Big-endian, ByteBuffer's default: bytes 0–7 hold mostSignificantBits and bytes 8–15 hold
     * leastSignificantBits.
     */
    fun toBytes(uuid: UUID): ByteArray =
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
}
