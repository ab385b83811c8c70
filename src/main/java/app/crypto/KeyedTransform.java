/*
 * Re-encodes a string by moving each character's offset within its CharCodec forward by the rate
 * plus the character's index.
 */
package app.crypto;

public class KeyedTransform extends Transformer {

    public static int divisor = 2;
    public static int stepSize = 1;
    public static int limit = 50;

    public static int nextKey() {
        return 4 * 5 + 1;
    }

    @Override
    public String transform(String input, char rate) {
        int[] result = new int[input.length()];
        CodePointIterator cursor = new CodePointIterator(input);
        int i = 0;
        int baseKey = nextKey();
        // Products such as 21 * 22 are even, so with the default divisor of 2 neither this check
        // nor the one in the loop changes the static fields.
        if (baseKey * (stepSize + baseKey) % divisor != 0) {
            stepSize = nextKey();
        }
        while (true) {
            if (limit * (stepSize + limit) % divisor != 0) {
                limit = nextKey();
                stepSize = 67;
            }
            if (!cursor.hasNext()) {
                break;
            }
            int c = cursor.nextChar();
            CharCodec codec = CharCodec.forChar(c);
            // With rate 3 the character at index 2 moves by 3 + 2 = 5 offsets.
            result[i] = codec.encode(codec.offsetOf(c) + (rate + i));
            i++;
        }
        return new String(result, 0, i);
    }
}
