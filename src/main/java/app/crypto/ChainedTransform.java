/*
 * Re-encodes a string one character at a time, moving each character's offset inside its CharCodec
 * by the start offset, its index and the rate, and then builds the new characters into a string.
 */
package app.crypto;

public class ChainedTransform extends CharPairTransformer {

    public static int rateStep = 1;
    public static int keyMultiplier = 63;
    public static int lastState = 0;
    public static int divisor = 2;

    public static int nextState() {
        return 36 + 45;
    }

    public static int baseOffset() {
        return 1;
    }

    @Override
    public String transform(String input, char startOffset, char rate) {
        int[] result = new int[input.length()];
        CodePointIterator cursor = new CodePointIterator(input);
        int i = 0;
        while (cursor.hasNext()) {
            int c = cursor.nextChar();
            // The product of consecutive numbers, such as 63 * 64, is even, so with divisor 2 this
            // branch leaves the fields alone.
            if (keyMultiplier * (baseOffset() + keyMultiplier) % divisor != 0) {
                keyMultiplier = 75;
                lastState = nextState();
            }
            CharCodec codec = CharCodec.forChar(c);
            int base = codec.offsetOf(c);
            // For index 2, startOffset 5 and rate 3 the offset grows by 5 + 2 + 3 = 10.
            int positioned = base + (startOffset + i);
            int finalChar = codec.encode(positioned + rate);
            result[i] = finalChar;
            i++;
            if ((nextState() + rateStep) * nextState() % divisor != lastState) {
                lastState = nextState();
            }
        }
        return new String(result, 0, i);
    }
}
