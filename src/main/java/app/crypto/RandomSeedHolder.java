/*
 * Produces 64-bit pseudo-random values from two static words, seed and state, mixed by adding,
 * xoring, shifting and rotating. getCachedSeed runs the generator ten times the first time it is
 * called, guarded by a lock, and after that returns the same cached 32-bit value. All the state is
 * shared statically across the process.
 */
package app.crypto;

public class RandomSeedHolder {

    public static int offset = 1;

    public static int modulus;
    /**
     * Volatile so a thread that sees true also sees the cachedResult written before it; the
     * double-checked locking in getCachedSeed depends on this.
     */
    public static volatile boolean initialized;
    public static int factorA;
    public static long state;
    public static long cachedResult;
    public static Object lock;
    public static long seed;
    public static int checkValue;

    static {
        factorA = 34;
        modulus = 2;
        if (factorA * (factorA + offset) % modulus != 0) {
            factorA = 81;
            checkValue = 52;
            if (81 * (offset + 81) % modulus != 0) {
                factorA = constantValue();
                checkValue = constantValue();
            }
        }
        state = 1L;
        initialized = false;
        cachedResult = 2;
        lock = new Object();
        seed = 2359379628268382101L;
        state = -7230299631641352657L;
    }

    public static int getCachedSeed() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    // Only the tenth output is kept; the first nine calls serve only to advance
                    // seed and state.
                    for (long i = 0; i < 10; ++i) {
                        cachedResult = nextSeed();
                    }

                    initialized = true;
                }
            }
        }

        // The cast keeps only the low 32 bits of the 64-bit generator output.
        return (int) cachedResult;
    }

    public static int zero() {
        return 0;
    }

    /**
     * The returned value is the sum of the two words as they were before this call. Afterwards
     * seed becomes rotl(seed,55) ^ mixed ^ (mixed << 14) and state becomes rotl(mixed,36), where
     * mixed is seed ^ state.
     */
    public static long nextSeed() {
        long currentSeed = seed;
        long currentState = state;
        long result = currentSeed + currentState;
        long mixed = currentState ^ currentSeed;
        long rotatedSeed = rotateLeft(currentSeed, 55) ^ mixed;
        long shiftedMix = mixed << 14;
        int factor = factorA;
        if (factor * (offset + factor) % modulus != 0) {
            factorA = constantValue();
            checkValue = 2;
        }

        seed = rotatedSeed ^ shiftedMix;
        long nextState = rotateLeft(mixed, 36);
        int updatedFactor = factorA;
        if ((offset + updatedFactor) * updatedFactor % modulus != zero()) {
            factorA = constantValue();
            checkValue = constantValue();
        }

        state = nextState;
        return result;
    }

    public static int constantValue() {
        return 45;
    }

    public static long rotateLeft(long value, int distance) {
        long shifted = value << distance;
        int sum = factorA + offset;
        int product = factorA;
        if (factorA * (offset + factorA) % modulus != 0) {
            factorA = constantValue();
            checkValue = constantValue();
        }

        if (sum * product % modulus != checkValue) {
            factorA = 10;
            checkValue = constantValue();
        }

        // Bits pushed out on the left come back on the right; with distance 36, the top 36 bits
        // end up as the low 36 bits.
        return shifted | value >>> (64 - distance);
    }
}
