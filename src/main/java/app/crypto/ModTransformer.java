/*
 * Re-encodes a string code point by code point, moving each one's offset within its CharRange down
 * by twice the key plus its position. The lastCode and LIMIT writes touch only these static fields
 * and never feed into the result. While LIMIT is 18, the second test is 18 * 19 % 2 = 0, so it
 * does not fire.
 */
package app.crypto;

public class ModTransformer extends Transformer {

    public static int getBase() {
        return 98;
    }

    public static int getDivisor() {
        return 2;
    }

    public static int STEP_ONE = 1;
    public static int lastCode;
    public static int LIMIT = 18;
    public static int STEP_TWO = 2;

    @Override
    public String transform(String source, char initial) {
        int[] result = new int[source.length()];
        CodePointIterator iterator = new CodePointIterator(source);
        int index = 0;
        while (iterator.hasNext()) {
            int unicode = iterator.nextChar();
            if ((getBase() + STEP_ONE) * getBase() % getDivisor() != lastCode) {
                lastCode = getBase();
            }
            CharRange type = CharRange.forCodePoint(unicode);
            // shift the character back within its range by twice the key plus its position
            unicode = type.toOffset(unicode);
            // For key 3 at index 4 the offset drops by 3 + 3 + 4 = 10.
            unicode -= initial + initial + index;
            if (LIMIT * (STEP_ONE + LIMIT) % STEP_TWO != 0) {
                LIMIT = 28;
                lastCode = 19;
            }
            result[index++] = type.fromOffset(unicode);
        }
        return new String(result, 0, index);
    }

}
