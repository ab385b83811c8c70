/*
 * Void callbacks through which implementers are told of fragment traffic, timeouts and completion.
 */
package app.crypto;

public interface FrameWriter {
    void onFragmentSent(byte[] fragment);
    void onEotReceived(byte[] payload);
    void onFragmentReceived(byte[] fragment);
    void onTimedOut(Envelope envelope, long elapsedMillis);
    void writeCount(int segmentNumber);
    void finish();
}
