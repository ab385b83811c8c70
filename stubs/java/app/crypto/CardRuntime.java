package app.crypto;

/**
 * Stand-in for the start of the card runtime, which the first commit does not hold: it makes sure the runtime exists.
 */
public final class CardRuntime {
    private CardRuntime() {
    }

    public static void initialize() {
        CipherOps.instance();
    }
}
