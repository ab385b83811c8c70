/*
 * Callbacks for a packet stream's start, each PooledPacket, and finish.
 */
package app.crypto;

public interface PacketCallbacks {

    void onStart();

    void onPacket(PooledPacket packet);

    void onFinish();
}
