package app.crypto;

/**
 * Stand-in for the card runtime's per-thread scratch store of big numbers (ThreadContext hands it out and clears it),
 * which the app's sources do not hold. Nothing in the SDK puts a number in it, so it holds none and clear
 * has nothing to drop.
 */
public final class BigNumberStore {
    public void clear() {
    }
}
