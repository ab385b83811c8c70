/*
 * Holds one received packet (address, signal strength, bytes and timestamp) and reuses instances
 * through a static free list of at most 20. obtain pops a pooled instance or allocates a new one
 * and then fills it; recycle clears an instance and pushes it back. Both touch the list only under
 * POOL_LOCK.
 */
package app.crypto;

import java.util.Arrays;

public class PooledPacket {
    /**
     * Head of the free list; the entries are linked through next.
     */
    private static PooledPacket pool;
    private static final int MAX_POOL_SIZE = 20;
    private static final Object POOL_LOCK = new Object();
    private static int poolSize = 0;
    private String address;
    private long timestamp;
    private boolean recycled;
    public PooledPacket next;
    private int rssi;
    private byte[] data;

    private PooledPacket() {
    }

    public static PooledPacket obtain(String address, int rssi, byte[] packetData, long timestamp) {
        PooledPacket packet;
        synchronized (POOL_LOCK) {
            if (pool != null) {
                packet = pool;
                pool = pool.next;
                packet.next = null;
                packet.recycled = false;
                poolSize--;
            } else {
                packet = new PooledPacket();
            }
        }
        packet.address = address;
        packet.rssi = rssi;
        // Copies the bytes so later changes to the caller's array do not reach the packet. A null
        // array throws here.
        packet.data = Arrays.copyOf(packetData, packetData.length);
        packet.timestamp = timestamp;
        return packet;
    }

    public int getRssi() {
        return this.rssi;
    }

    public boolean isRecycled() {
        return this.recycled;
    }

    /**
     * Returns a fresh copy on each call. After recycle the data is null, so this call throws.
     */
    public byte[] getData() {
        return Arrays.copyOf(this.data, this.data.length);
    }

    public void recycle() {
        synchronized (POOL_LOCK) {
            // The flag turns repeated recycle calls into no-ops, so an instance never enters the
            // list twice. When 20 instances are already pooled, this one is left for garbage
            // collection.
            if (!this.recycled) {
                this.data = null;
                this.rssi = 0;
                this.address = null;
                this.recycled = true;
                if (poolSize < MAX_POOL_SIZE) {
                    this.next = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }
    }

    public String getAddress() {
        return this.address;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
