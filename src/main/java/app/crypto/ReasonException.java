/*
 * Status exception carrying a short reason code, with named constants and two static helpers that
 * each build and throw one.
 */
package app.crypto;

/** Exception carrying a short reason code. */
public class ReasonException extends StatusException {
    public static final short DEFAULT_REASON = 1;

    /**
     * ApduBuffer raises 1 for a wrong phase or length, 2 for a bad offset or index, 3 for a length
     * out of range and 4 for a negative block length.
     */
    public static final short REASON_A = 172;
    public static final short REASON_B = 3;
    public static final short REASON_C = 170;
    public static final short REASON_D = 1;
    public static final short REASON_E = 171;
    public static final short REASON_F = 2;
    public static final short REASON_G = 4;

    public ReasonException(final short reason) {
        super(reason);
    }

    public static void throwWord(final short reason) throws ReasonException {
        throw new ReasonException(reason);
    }

    /** Throws a ReasonException with the given reason code. */
    public static void throwWithReason(short reason) throws ReasonException {
        throw new ReasonException(reason);
    }
}
