/*
 * Produces a fixed int from a SplitMix64 sequence. The first nextSeed call runs mix ten times
 * under a lock and caches the last output in counter. Later calls return that cached value without
 * mixing again.
 */
package app.crypto;

public class SeedGenerator {

    public static int seed = 0x5e;
    public static int mod = 2;
    public static int offset = 1;
    public static int checksum = 0;

    public static boolean initialized = false;
    public static long counter = 1L;
    public static Object lock = new Object();

    public static long state = 271683719705406736L;

    static {
        // Opaque predicate; with the initial values the branch is not taken
        if (((offset + seed) * seed) % mod != checksum) {
            seed = constantSeed();
            checksum = constantSeed();
        }
    }

    public static int constantSeed() {
        return 0x4d;
    }

    // SplitMix64 step over the state
    public static long mix() {
        state += 0x9E3779B97F4A7C15L;
        // With seed 0x5e (94), offset 1 and mod 2, the test is (95*94)%2 = 0, which equals
        // checksum 0. The block is skipped, so only the state advance and the output mixing take
        // effect.
        if (((seed + offset) * seed) % mod != checksum) {
            int constant = constantSeed();
            if (constant * (offset + constant) % mod != 0) {
                seed = 2;
                checksum = constantSeed();
            }
            seed = 48;
            checksum = 96;
        }
        long z = state;
        z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >> 31);
    }

    public static int nextSeed() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    for (long i = 0; i < 10; i++) counter = mix();
                    initialized = true;
                }
            }
        }
        // The cast keeps the low 32 bits of the cached 64-bit output.
        return (int) counter;
    }
}
