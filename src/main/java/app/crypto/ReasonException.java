package app.crypto;

public class ReasonException extends StatusException {
    public static final short DEFAULT_REASON = 1;
    public ReasonException(final short reason) {
        super(reason);
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwWord(final short reason) throws ReasonException {
        throw new ReasonException(reason);
    }
}
