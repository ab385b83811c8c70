/*
 * Static facade in which nearly every method passes straight to CipherOps, so callers get array
 * allocation, table setup and reset, key preparation, engine building and default algorithm, mode,
 * length and spec lookups from one class. Only getMaxLength and selectLength add logic here. The
 * first returns a fixed constant without consulting CipherOps. The second turns a selector into
 * one of three CipherOps length queries. The OPTION constants form two sets over the values 0 to
 * 2.
 */
package app.crypto;

public final class ByteFactory {

    public static final byte OPTION_A   = (byte) 2;

    public static final byte OPTION_B   = (byte) 1;

    public static final byte OPTION_C   = (byte) 0;

    /**
     * Returned as is by getMaxLength; nothing else in this class reads it.
     */
    private static final short HANDLE_CODE = (short) 0x0202;

    /**
     * OPTION_D to OPTION_F repeat the values of OPTION_B, OPTION_C and OPTION_A, so passing one to
     * selectLength picks the same branch as its twin; OPTION_F (2), for example, selects the
     * OPTION_A length.
     */
    public static final byte OPTION_D   = (byte) 1;

    public static final byte OPTION_E   = (byte) 0;

    public static final byte OPTION_F   = (byte) 2;

    private static ApduBuffer  errorSignal = new ApduBuffer();

    public static byte[] allocateBytes(short size, byte flags)
            throws NegativeArraySizeException, StatusException {
        return CipherOps.allocateBytes(size, flags);
    }

    public static byte getTypeCode(Object holder) {
        return CipherOps.typeCode(holder);
    }

    public static void clearTables() throws StatusException {
        CipherOps.clearTables();
    }

    /**
     * CounterBuffer calls this with count 1 and init 1 for its one-element validated flag.
     */
    public static boolean[] allocateFlags(short count, byte init)
            throws NegativeArraySizeException, StatusException {
        return CipherOps.allocateFlags(count, init);
    }

    public static void prepareKeys() throws StatusException {
        CipherOps.prepareKeys();
    }

    public static byte getDefaultAlgorithm() {
        return CipherOps.defaultAlgorithm();
    }

    public static boolean isValidSpec(AppletId spec) {
        return CipherOps.isValidSpec(spec);
    }

    public static AppletId wrapBuffer(byte[] source, short offset, byte length) {
        return CipherOps.wrapBuffer(source, offset, length);
    }

    public static short getBlockLength() {
        return CipherOps.blockLength();
    }

    public static void setMode(byte mode) {
        CipherOps.setMode(mode);
    }

    public static void resetTables() throws StatusException {
        CipherOps.resetTables();
    }

    public static short getMaxLength() {
        return HANDLE_CODE;
    }

    public static byte getDefaultMode() {
        return CipherOps.defaultMode();
    }

    public static short getDefaultLength() {
        return CipherOps.defaultLength();
    }

    public static AppletId getNullHandler() {
        return CipherOps.nullHandler();
    }

    public static EngineHandler buildEngine(AppletId spec, byte direction) {
        return CipherOps.buildEngine(spec, direction);
    }

    public static boolean isEnabled() {
        return CipherOps.isEnabled();
    }

    public static short selectLength(byte selector) throws StatusException {
        // Selector 0 maps to lengthForOptionC, 1 to lengthForOptionB and 2 to lengthForOptionA;
        // any other byte, such as 3 or -1, goes to throwWithStatus with status 1.
        switch (selector) {
            case OPTION_C:
                return CipherOps.lengthForOptionC();
            case OPTION_B:
                return CipherOps.lengthForOptionB();
            case OPTION_A:
                return CipherOps.lengthForOptionA();
            default:
                StatusException.throwWithStatus((short) 1);
        }
        // Reached only if StatusException.throwWithStatus returns without throwing.
        return 0x0000;
    }

    public static AppletId getDefaultSpec() {
        return CipherOps.defaultSpec();
    }

    public static short[] allocateShorts(short count, byte init)
            throws NegativeArraySizeException, StatusException {
        return CipherOps.allocateShorts(count, init);
    }

    public static Object[] allocateObjects(short count, byte init)
            throws NegativeArraySizeException, StatusException {
        return CipherOps.allocateObjects(count, init);
    }

    public static void initializeTables() throws StatusException {
        CipherOps.initializeTables();
    }

}
