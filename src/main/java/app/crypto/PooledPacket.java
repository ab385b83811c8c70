package app.crypto;

import java.util.Arrays;

public class PooledPacket {
    private static PooledPacket pool;
    private static final int MAX_POOL_SIZE = 20;
    private static final Object POOL_LOCK = new Object();
    private static int poolSize = 0;
    private String label;
    private long timestamp;
    private boolean recycled;
    public PooledPacket next;
    private int type;
    private byte[] data;

    private PooledPacket() {
    }

    /**
     * Takes the head of the pool when one exists, otherwise allocates; the pool lock covers only
     * the list, not the field setup.
     */
    public static PooledPacket obtain(String label, int type, byte[] packetData, long timestamp) {
        PooledPacket pooledObj;
        synchronized (POOL_LOCK) {
            if (pool != null) {
                pooledObj = pool;
                pool = pool.next;
                pooledObj.next = null;
                pooledObj.recycled = false;
                poolSize--;
            } else {
                pooledObj = new PooledPacket();
            }
        }
        pooledObj.label = label;
        pooledObj.type = type;
        // Copies the input so later changes to the caller's array don't reach the packet; a null
        // array throws here.
        pooledObj.data = Arrays.copyOf(packetData, packetData.length);
        pooledObj.timestamp = timestamp;
        return pooledObj;
    }

    public int getType() {
        return this.type;
    }

    public boolean isRecycled() {
        return this.recycled;
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot alter stored data; after recycle data is null and this
        // throws.
        return Arrays.copyOf(this.data, this.data.length);
    }

    public void recycle() {
        synchronized (POOL_LOCK) {
            // The recycled flag makes a second recycle a no-op, keeping a packet from entering the
            // pool twice.
            if (!this.recycled) {
                this.data = null;
                this.type = 0;
                this.label = null;
                this.recycled = true;
                // Past 20 pooled packets, the recycled one is left for the garbage collector.
                if (poolSize < 20) {
                    this.next = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }
    }

    public String getLabel() {
        return this.label;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
