package app.crypto;

/**
 * Stand-in for the card runtime's diagnostics switch, which the app's sources do not hold: the stand-in writes no
 * diagnostics, so no level is kept.
 */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void setLevel(byte newLevel) {
    }
}
