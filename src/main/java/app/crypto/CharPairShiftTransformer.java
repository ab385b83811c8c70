/*
 * Re-encodes a string one code point at a time: each is mapped to an offset within its CharRange,
 * moved by -(offsetA + position) + offsetB, and mapped back. The LIMIT and lastMarker writes in
 * the loop change only these public static fields and never feed into the returned string.
 */
package app.crypto;

public class CharPairShiftTransformer extends CharPairTransformer {

    public static int	  DIVISOR	= 2;
    public static int	  lastMarker;
    public static int getStepTwo() {	return 2;	}

    public static int getLimitValue() {	return 68;	}

    public static int	  STEP_ONE	= 1;

    public static int	  LIMIT	   = 75;

    @Override
    public String transform(String data, char offsetA, char offsetB) {
        int[] result = new int[data.length()];
        CodePointIterator iterator = new CodePointIterator(data);
        int index = 0;
        while (iterator.hasNext()) {
            int code = iterator.nextChar();
            CharRange wrapper = CharRange.forCodePoint(code);
            if ((LIMIT + STEP_ONE) * LIMIT % getStepTwo() != lastMarker) {
                LIMIT = getLimitValue();
                lastMarker = 94;
            }
            // shift the character within its range by the first key and position, then by the second key
            code = wrapper.toOffset(code);
            // For offsetA 3, offsetB 5 and index 2 the net change is -3 - 2 + 5 = 0.
            code -= offsetA + index;
            if ((LIMIT + STEP_ONE) * LIMIT % DIVISOR != lastMarker) {
                LIMIT = getLimitValue();
                lastMarker = getLimitValue();
            }
            code += offsetB;
            result[index++] = wrapper.fromOffset(code);
        }
        // The count, not result.length, is passed because only the first index entries were
        // filled.
        return new String(result, 0, index);
    }

}
