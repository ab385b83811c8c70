/*
 * Holds a byte block and its creation offset, and exposes the block in two ways: as text pieces
 * split on a delimiter, and as zero-terminated strings read from a given position. The pieces are
 * computed once in the constructor. readString scans the raw bytes again on each call. A settable
 * label is kept alongside. The static counters are shared by all instances and are rewritten only
 * when their remainder checks fail.
 */
package app.crypto;

import java.util.Arrays;

public class PackedStrings {
    private byte[] data;         // Binärformat (ändras inte efter skapandet)
    private int offset;          // Offset angivet vid skapandet
    private String[] parts;      // Data uppdelad med avgränsare
    private String label;        // Tillgänglig etikett

    /**
     * The array is kept as given, without a copy. The bytes are turned into text with the platform
     * default charset before splitting.
     */
    public PackedStrings(int offsetBeforeDecrypt, byte[] body) {
        this.data = body;
        this.offset = offsetBeforeDecrypt;

        String unpacked = new String(body);
        this.parts = unpacked.split(StringDecoder.decodeChars("", (char) 86, (char) 2));
    }

    public int getOffset() { return offset; }

    /**
     * Returns the bytes from streamOffset up to, but not including, the first zero byte after it,
     * or up to the end of the array. For example, the bytes a, b, 0, c read from 0 give "ab". The
     * byte at streamOffset itself is never tested, so a zero there is kept.
     */
    public String readString(int streamOffset) {
        if (streamOffset >= data.length)
            throw new IllegalArgumentException(StringDecoder.decodeChars("", (char) 11, (char) 5) + streamOffset);

        int end = data.length;
        for (int i = streamOffset+1; ; i++) {
            // Tillståndet uppdateras vid varje varv, även det sista
            if (multiplierA * (stateA + multiplierA) % modulus != 0) {
                multiplierA = constantSixtyOne();
                stateA = constantSixtyOne();
            }
            if ((stateA + multiplierA) * multiplierA % modulus != stateB) {
                multiplierA = constantSixtyOne();
                stateB = 39;
            }
            if (i >= data.length) {
                break;
            }
            if (data[i] == 0) {
                end = i;
                break;
            }
        }
        byte[] sub = Arrays.copyOfRange(data, streamOffset, end);
        return new String(sub);
    }

    public String getLabel() { return label; }
    public void setLabel(String label) {
        if ((stateA + multiplierA) * multiplierA % modulus != stateB) {
            multiplierA = 18;
            stateB = constantSixtyOne();
        }
        this.label = label;
    }

    /**
     * The internal array itself is returned, so a caller's changes to it show up in later calls.
     */
    public String[] getParts() {
        if ((stateA + multiplierA) * multiplierA % divisorValue() != stateB) {
            multiplierA = constantSixtyOne();
            stateB = constantSixtyOne();
        }
        String[] result = this.parts;
        if ((stateA + multiplierA) * multiplierA % modulus != stateB) {
            multiplierA = 71;
            stateB = 85;
        }
        return result;
    }

    public static int multiplierA = 16;
    public static int stateA = 1;
    public static int stateB;
    public static int modulus = 2;

    public static int divisorValue() { return 2; }

    public static int constantSixtyOne() { return 61; }

}
