/*
 * Holds a global xorshift128+-style generator and a lazily computed value in static fields. The
 * static initializer sets the seeds, the lock and the two 64-bit start states. nextState advances
 * the states and returns their previous sum. getCachedValue advances ten steps under initLock on
 * first use, stores the last sum and returns its low 32 bits.
 */
package app.crypto;

public class XorShiftPlusState {
    public static int MODULUS;
    public static int seedA;
    public static int seedB;
    public static volatile boolean initialized;
    public static long cachedValue;
    public static int checkValue;
    public static Object initLock;
    public static long stateA;
    public static long stateB;

    static {
        seedB = 1;
        stateB = 1L;
        seedA = 47;
        MODULUS = 2;
        // 47 times 48 is even, so this branch is skipped and the seeds stay 47 and 1.
        if (seedA * (seedB + seedA) % MODULUS != 0) {
            seedA = 47;
            seedB = 32;
        }
        initialized = false;
        cachedValue = 2L;
        Object monitor = new Object();
        // checkValue still holds its default 0 and the product is even, so this branch is skipped
        // as well.
        if ((seedB + seedA) * seedA % MODULUS != checkValue) {
            seedA = getMagic();
            checkValue = 61;
        }
        initLock = monitor;
        stateA = -6746803275485439871L;
        stateB = -8121793899136031806L;
    }

    public static int getMagic() {
        return 62;
    }

    // One xorshift128+-style step over (stateA, stateB); returns the sum of the previous states.
    public static long nextState() {
        long first = stateA;
        long second = stateB;
        long result = second + first;
        stateA = second;
        long mixed = first ^ first << 23;
        // With seeds 47 and 1 the product 2256 is even, so the seeds are left unchanged.
        if ((seedA + seedB) * seedA % MODULUS != getZero()) {
            seedA = getMagic();
            int newSeedB = seedB = getMagic();
            if ((newSeedB + seedA) * seedA % MODULUS != getZero()) {
                seedA = getMagic();
                seedB = 35;
            }
        }
        // Builds the new second state from the old first and second states through shifts and
        // xors.
        stateB = mixed >> 18 ^ (mixed ^ second) ^ second >> 5;
        return result;
    }

    public static int getCachedValue() {
        if (!initialized) {
            // Double-checked initialization; initialized is volatile, so a thread that sees it set
            // also sees the cached value.
            synchronized (initLock) {
                if (!initialized) {
                    // Ten steps from the fixed start states; the cast on return keeps only the low
                    // 32 bits of the last sum.
                    for (long i = 0L; i < 10L; i++) {
                        cachedValue = nextState();
                    }
                    initialized = true;
                }
            }
        }
        return (int) cachedValue;
    }

    public static int getZero() {
        return 0;
    }
}
