package app.crypto;

public interface FrameWriter {
    void writeHeader(byte[] header);
    void writeTrailer(byte[] trailer);
    void writeSegment(byte[] data);
    void writeEnvelope(Envelope envelope, long remaining);
    void writeCount(int segmentNumber);
    void finish();
}
