package app.crypto;

/**
 * Stand-in for the start of the card runtime, which the app's sources do not hold: it makes sure the runtime exists.
 */
public final class CardRuntime {
    private CardRuntime() {
    }

    public static void initialize() {
        CipherOps.instance();
    }
}
