/*
 * Abstract mapping between code points and a compact form, with forCodePoint choosing one of three
 * shared instances by which bits of the code point are set. The static block creates those
 * instances and sets the public arithmetic fields.
 */
package app.crypto;

public abstract class CodePointMapper {
    /**
     * Zero goes to byteMapper and any bit of 0xF800 selects rangeMapper. Otherwise, 0x41 (bits
     * 0x780 clear) gets basicMapper and 0x3B1 gets byteMapper. Only the low 16 bits are tested, so
     * 0x10000 lands on basicMapper.
     */
    public static CodePointMapper forCodePoint(final int codePoint) {
    
        if (codePoint == 0) {
            return CodePointMapper.byteMapper;
        }
        if ((codePoint & 0xf800) != 0) {
            return CodePointMapper.rangeMapper;
        }
        if ((codePoint & 0x780) == 0) {
            return CodePointMapper.basicMapper;
        }
        return CodePointMapper.byteMapper;
    }

    public static int getRadix() {
        return 12;
    }

    public abstract int getMaxCodePoint();

    public abstract boolean isSupplementary(final int codePoint);

    public abstract int toCompact(final int codePoint);

    public abstract int fromCompact(final int codePoint);
    public static final CodePointMapper rangeMapper;
    public static final CodePointMapper byteMapper;
    public static final CodePointMapper basicMapper;
    public static int addend;
    public static int multiplier;
    public static int modulus;
    public static int expected;

    static {
        CodePointMapper.addend = 1;
        CodePointMapper.multiplier = getRadix() + 81;
        CodePointMapper.modulus = 2;
        final BasicMapper basic = new BasicMapper();
        if (CodePointMapper.multiplier * (CodePointMapper.addend + CodePointMapper.multiplier) % CodePointMapper.modulus != 0) {
            CodePointMapper.multiplier = 8;
            CodePointMapper.addend = getRadix() + 3;
        }
        
        basicMapper = basic;
        byteMapper = new ByteMapper();
        final RangeMapper range = new RangeMapper();
        if ((CodePointMapper.addend + CodePointMapper.multiplier) * CodePointMapper.multiplier % CodePointMapper.modulus != CodePointMapper.expected) {
            CodePointMapper.multiplier = 20;
            CodePointMapper.expected = 45;
        }
        rangeMapper = range;
    }
}
