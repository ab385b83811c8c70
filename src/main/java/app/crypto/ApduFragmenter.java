package app.crypto;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APDU data fragmenter and frame parser for BLE frames.
 * 
 * Outgoing data could exceed MTU. This processor partitions it into portions of allowed length.
 * Incoming frames are parsed into {@link Message} objects.
 */
public class ApduFragmenter {

    private static final Logger LOG = LoggerFactory.getLogger(ApduFragmenter.class);

    /**
     * Maximum payload size of a single frame (frame size without the header byte).
     */
    private int maxPayloadSize;

    private int maxFrameSize;

    /**
     * Header byte prepended to each frame; it identifies the message type.
     */
    public static final int HEADER_SIZE = 1;

    /** Minimum supported MTU */
    public static final int MIN_MTU = 23;
    /** ATT overhead subtracted from the MTU */
    public static final int ATT_OVERHEAD = 3;
    /** Maximum supported MTU */
    public static final int MAX_MTU = 0x205;

    public ApduFragmenter() {
        // the peer's MTU is not known yet, so the minimum is assumed
        setMaxFrameSize(MIN_MTU);
    }

    /**
     * Builds array with a single byte at head position.
     *
     * @param val  byte array to append
     * @param b    byte to prepend
     * @return new byte array &lt;b, val[0], val[1], val[2] ... val[val.length - 1]&gt;
     */
    private static byte[] prependByte(byte[] val, byte b) {
        if(val == null) {
            return new byte[]{b};
        } else {
            int valLen = val.length;
            byte[] result = new byte[valLen + 1];
            int e = valLen + 0;
            for (int i = 0, j = 0 + 1; i < e; i++, j++) {
                result[j] = val[i];
            }
            result[0] = b;
            return result;
        }
    }

    /**
     * Splits data to chunks fitting given maximum chunk size.
     */
    private List<byte[]> splitChunks(byte[] source, int chunkSize) {
        List<byte[]> list = new ArrayList<>();
        ByteArrayInputStream stream = new ByteArrayInputStream(source);

        while (stream.available() > 0) {
            int chunkSize1 = Math.min(chunkSize, stream.available());
            byte[] chunk = new byte[chunkSize1];
            if (stream.read(chunk, 0, chunkSize1) != chunkSize1) {
                throw new IllegalStateException(StringCipher.decode("", '\u00d0', '\0'));
            }
            list.add(chunk);
        }
        return list;
    }

    /**
     * Builds a single data frame with the message header prepended to the payload.
     * 
     * @param message message to be sent
     * @return {@link List} of frames
     */
    public List<Message> buildFrames(RawMessage message) {
        if (message.getPayload() != null && message.getPayload().length > maxPayloadSize) {
            throw new IllegalArgumentException(StringCipher.decode("", 's', '\u0005') +
                    maxPayloadSize + StringCipher.decode("", '\u00b5', '\u0005') + message.getPayload().length);
        }
        return Collections.<Message>singletonList(new Message(Message.Type.DATA, 1,
                prependByte(message.getPayload(), message.getHeader())));
    }

    /**
     * Builds a sequence of parts of the given data.
     * Partitions data into multiple frames if it exceeds the maximum payload size.
     * 
     * @param data APDU data to be sent
     * @return {@link List} of partitioned framing messages
     */
    public List<Message> fragment(byte[] data) {
        List<Message> buf = new ArrayList<>();
        List<byte[]> chunks = splitChunks(data, maxPayloadSize);
        final int chunksCount = chunks.size();

        if (chunksCount == 1) {
            buf.add(new Message(Message.Type.SINGLE, 0, data));
        } else {
            for (int i = 0; i < chunksCount; i++) {
                Message m;
                if (i == 0) {
                    m = new Message(Message.Type.FIRST, chunksCount - 1, chunks.get(i));
                } else if (i == chunksCount - 1) {
                    m = new Message(Message.Type.LAST, 0, chunks.get(i));
                } else {
                    m = new Message(Message.Type.MIDDLE, chunksCount - 1 - i, chunks.get(i));
                }
                buf.add(m);
            }
        }
        return buf;
    }

    /**
     * Parses data into a frame.
     *
     * @param data raw data to parse
     * @return a {@link Message} instance parsed from the data
     * @throws IllegalArgumentException if the data exceeds the maximum frame size
     */
    public Message parseFrame(byte[] data) {
        if (data.length > maxFrameSize) {
            throw new IllegalArgumentException(StringCipher.decode("", '\u0090', '\u0002') + maxFrameSize +
                    StringCipher.decodeExtended("", '\u00c1', '`', '\u0003') + data.length);
        }
        return new Message(Message.Type.fromByte(data[0]), (byte) (data[0] & 0x1F), data.length > 1 ?
                Arrays.copyOfRange(data, 1, data.length) : new byte[0]);
    }

    /** @return Maximum size of a frame allowed to transmit */
    public int getMaxFrameSize() {return maxFrameSize;}

    public void setMaxFrameSize(int mtu) {
        if (mtu < MIN_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException(StringCipher.decodeExtended("", '\u00e3', '\u008f', '\u0002') + mtu);
        }
        maxFrameSize = mtu - ATT_OVERHEAD;
        maxPayloadSize = maxFrameSize - HEADER_SIZE;
        LOG.trace("Max payload size {}", maxPayloadSize);
    }

}
