/*
 * Holds a global ready flag that stays true once markReady is called.
 */
package app.crypto;

/** Static mutable flags. */
public class StaticFlags {

    public static boolean ready;

    private StaticFlags() { }

    public static void markReady() {
        ready = true;
    }
}
