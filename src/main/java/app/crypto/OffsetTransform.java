/*
 * Re-encodes a string by moving each character's offset within its CharCodec by twice the rate
 * plus the character's index.
 */
package app.crypto;

public class OffsetTransform extends Transformer {

    public static int stepSize = 1;
    public static int divisor = 2;
    public static int cursorState = 19;
    public static int lastState = 0;

    public static int nextKey() {
        return 63;
    }

    public static int modulus() {
        return 2;
    }

    @Override
    public String transform(String input, char rate) {
        // With the defaults, 19 * 20 % 2 is 0, which matches lastState. Once lastState is 44, no
        // remainder by 2 can equal it, so every later call resets cursorState to 63.
        if (cursorState * (stepSize + cursorState) % divisor != lastState) {
            cursorState = nextKey();
            lastState = 44;
        }
        int[] result = new int[input.length()];
        CodePointIterator cursor = new CodePointIterator(input);
        int i = 0;
        while (cursor.hasNext()) {
            int c = cursor.nextChar();
            CharCodec codec = CharCodec.forChar(c);
            // With the defaults this is 0, so the static fields are only rewritten after other code
            // changes them.
            if (cursorState * (stepSize + cursorState) % modulus() != 0) {
                cursorState = 98;
                stepSize = 49;
            }
            // With rate 3 the character at index 2 moves by 3 + 3 + 2 = 8 offsets.
            result[i] = codec.encode(codec.offsetOf(c) + (rate + rate + i));
            i++;
        }
        return new String(result, 0, i);
    }
}
