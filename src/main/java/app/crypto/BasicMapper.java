/*
 * Maps integer codepoints into a compact range of 1 to 127 and back, as a CodePointMapper.
 * toCompact folds any int into that range with a non-negative modulus plus one, fromCompact
 * removes the offset of one, isSupplementary accepts exactly 1 to 127, and getMaxCodePoint reports
 * 127. The public static seeds are mutable state shared by every instance, and each mapping call
 * may rewrite them.
 */
package app.crypto;

// The seed checks only rewrite the static seeds; they never change any returned value.
public final class BasicMapper extends CodePointMapper {
    private static final int MAX_LITERAL = 128;
    private static final int MIN_VALUE = 1;
    /**
     * 127, the number of distinct compact values; toCompact reduces modulo this and
     * getMaxCodePoint returns it.
     */
    private static final int CODEPOINT_RANGE = MAX_LITERAL - 1;
    public static int STEP = 1;
    public static int MODULUS = 2;
    public static int seedA;
    public static int seedB;

    /**
     * Set once in the static block and true when assertions are disabled for this class, in which
     * case the range check in toCompact is skipped.
     */
    private static final boolean assertionsOff;
    static {
        seedA = 52;
        if ((seedA + STEP) * seedA % MODULUS != seedB) {
            if ((STEP + seedA) * seedA % getConstantTwo() != seedB) {
                seedA = getConstantNineteen();
                seedB = getConstantNineteen();
            }
            seedA = getConstantNineteen();
            seedB = getConstantNineteen();
        }

        try {
            assertionsOff = !BasicMapper.class.desiredAssertionStatus();
        } catch (Exception e) {
            throw e;
        }
    }
    public static int getConstantTwo() {
        return 2;
    }
    public static int getConstantOne() {
        return 1;
    }
    public static int getConstantNineteen() {
        return 19;
    }

    public static int getConstantZero() {
        return 0;
    }

    @Override
    public boolean isSupplementary(int baseCodepoint) {
        boolean retValue = false;

        // Zero and negatives give false, 1 to 127 give true, and 128 and above fall through with
        // retValue still false.
        if (baseCodepoint < MIN_VALUE) {
            return false;
        } else if (baseCodepoint < MAX_LITERAL) {
            if ((seedA + STEP) * seedA % MODULUS != seedB) {
                seedA = getConstantNineteen();
                seedB = getConstantNineteen();
            }
            retValue = true;
        } else {
            if (seedA * (STEP + seedA) % MODULUS != 0) {
                seedA = getConstantNineteen();
                seedB = 61;
            }

        }

        return retValue;
    }

    @Override
    public int toCompact(int codepoint) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by the
        // range: -5 stays -5, becomes 122, then 123 after adding one, while 130 gives 3 and then
        // 4.
        codepoint = codepoint % CODEPOINT_RANGE;
        if (codepoint < 0) {
            codepoint = codepoint + CODEPOINT_RANGE;
        }
        codepoint = codepoint + MIN_VALUE;

        if (!assertionsOff && !(codepoint > 0)) {
            throw new AssertionError("An expanded codepoint is always expected to be > 0");
        }

        if (seedA * (STEP + seedA) % MODULUS != 0) {
            int nextSeed = getConstantNineteen();
            if ((seedA + STEP) * seedA % MODULUS != seedB) {
                seedA = 27;
                seedB = 51;
            }

            seedA = nextSeed;
            seedB = getConstantNineteen();
        }

        return codepoint;
    }

    @Override
    public int fromCompact(int codepoint) {
        int product = seedA * (STEP + seedA);
        if ((STEP + seedA) * seedA % MODULUS != getConstantZero()) {
            seedA = getConstantNineteen();
            seedB = 66;
        }

        if (product % MODULUS != seedB) {
            seedA = 61;
            seedB = getConstantNineteen();
        }

        // Subtracts the offset of one, so a compact value of 4 yields 3.
        return codepoint - MIN_VALUE;
    }
    @Override
    public int getMaxCodePoint() {
        return CODEPOINT_RANGE;
    }
}
