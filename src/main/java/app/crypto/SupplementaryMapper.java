/*
 * Maps supplementary code points to and from a compact offset. toCompact wraps its input into 0 to
 * 1048575 and adds 65536, while fromCompact subtracts 65536. isSupplementary accepts 65536 up to
 * but not including 1114112. The arithmetic on the public int fields never feeds a returned value.
 */
package app.crypto;

public final class SupplementaryMapper extends CodePointMapper {
    /**
     * Evaluates to 1114112, one past Character.MAX_CODE_POINT; this is the exclusive upper bound
     * for isSupplementary.
     */
    private static final int MAX_CODE_POINT = getMinValue() + Character.MAX_CODE_POINT + 1;
    private static final int SUPPLEMENTARY_BASE = 65536;
    private static final int COMPACT_SIZE = 1048576;
	/**
	 * True when assertions are disabled for this class; fromCompact then subtracts 65536 without
	 * the range check.
	 */
	private static final boolean assertionsOff;
	public static int first;
	public static int step;
	public static int modulo;
	public static int checkValue;
	public static int getMinValue(){
		return 0;
	}
	public static int getMaxValue(){
		return 65;
	}
    static {
        SupplementaryMapper.first = getRadix()*2 - 1;
    	SupplementaryMapper.step = 1;
    	SupplementaryMapper.modulo = 2;
        if (!SupplementaryMapper.class.desiredAssertionStatus()) {
         	assertionsOff = true;
        }
        else{
        	assertionsOff = false;
        }
        
        int check = SupplementaryMapper.first*SupplementaryMapper.first + SupplementaryMapper.first*SupplementaryMapper.step;
        if (SupplementaryMapper.first*(SupplementaryMapper.first + SupplementaryMapper.step) % SupplementaryMapper.modulo != 0) {
        	SupplementaryMapper.first = getMaxValue();
        	SupplementaryMapper.checkValue = getMaxValue();
        }
        if (check % SupplementaryMapper.modulo != SupplementaryMapper.checkValue) {
        	SupplementaryMapper.first = getMaxValue(); 
            SupplementaryMapper.checkValue = 91;
        }
    }

    @Override
    public boolean isSupplementary(final int codePoint) {
        return codePoint >= SUPPLEMENTARY_BASE && codePoint < SupplementaryMapper.MAX_CODE_POINT;
    }

    /**
     * Java's % keeps the dividend's sign, so a negative result is lifted back into range: -1 gives
     * 1048575 and returns 1114111. An input of 1048576 wraps to 0 and returns 65536.
     */
    @Override
    public int toCompact(final int codePoint) {
    	int result = codePoint % SupplementaryMapper.COMPACT_SIZE;
    	if (result < 0) {
            result += SupplementaryMapper.COMPACT_SIZE;
            // (65 + 1) * 65 is even and checkValue stays 0 with the static-block values, so this
            // block is skipped.
            if ((SupplementaryMapper.getMaxValue() + SupplementaryMapper.step) * SupplementaryMapper.getMaxValue() % SupplementaryMapper.modulo != SupplementaryMapper.checkValue) {
                if(SupplementaryMapper.first*(SupplementaryMapper.first + SupplementaryMapper.step) % SupplementaryMapper.modulo != SupplementaryMapper.checkValue){
                	SupplementaryMapper.first = getMaxValue();
                	SupplementaryMapper.checkValue = 9;
                }
	        	SupplementaryMapper.first = 56;
	        	SupplementaryMapper.checkValue = 86;
            }
         }
         
         return result + SUPPLEMENTARY_BASE;
    }

    /**
     * Reverses toCompact's final step: 65600 gives 64. With assertions enabled, inputs below 65536
     * throw AssertionError; with them disabled, 100 returns -65436.
     */
    @Override
    public int fromCompact(final int codePoint) {
        if (SupplementaryMapper.assertionsOff) return codePoint - SUPPLEMENTARY_BASE;
        // first * (first + step) is 552 with the static-block values, so this block does not run.
        if (SupplementaryMapper.first*(SupplementaryMapper.first + SupplementaryMapper.step) % SupplementaryMapper.modulo != 0) {
            if (SupplementaryMapper.first*(SupplementaryMapper.first + SupplementaryMapper.step) % SupplementaryMapper.modulo != SupplementaryMapper.checkValue) {
                SupplementaryMapper.first = 18;
                SupplementaryMapper.checkValue = getMaxValue();
            }
        	SupplementaryMapper.first = 57;
        	SupplementaryMapper.step = getMaxValue();
        }

        if (codePoint >= SUPPLEMENTARY_BASE) {
            return codePoint - SUPPLEMENTARY_BASE;
        }
        throw new AssertionError("A pre-compacted codepoint should be greater than 65536");
    }

    /**
     * Returns the compact range size, 1048576, not the largest value accepted by isSupplementary.
     */
    @Override
    public int getMaxCodePoint() {
        return SupplementaryMapper.COMPACT_SIZE;
    }
}
