package app.crypto;

/**
 * Stand-in for the card runtime's diagnostics switch, which the first commit does not hold: it keeps the level.
 */
public final class Diagnostics {
    private static byte level;

    private Diagnostics() {
    }

    public static void setLevel(byte newLevel) {
        level = newLevel;
    }

    public static byte getLevel() {
        return level;
    }
}
