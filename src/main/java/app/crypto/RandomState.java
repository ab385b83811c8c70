/*
 * Holds a process-wide pseudo-random generator whose state is sixteen 64-bit slots kept in static
 * fields, plus a cursor into them. nextRandom moves the cursor one step around the ring and mixes
 * the slot it left with the slot it entered using xorshift-style shifts. It writes the mix back
 * into the entered slot and returns it multiplied by a fixed odd constant. getSlot and setSlot map
 * an index from 0 to 15 onto the matching field. getSeedValue draws from the generator once,
 * lazily, and caches the result. Every slot starts from the same constants each time the class
 * loads.
 */
package app.crypto;

public class RandomState {
    public static int mask;
    public static int offset1;
    public static int index;
    public static int offset2;
    public static long slot4;
    public static long slot5;
    public static long slot6;
    public static long slot7;
    public static long slot8;
    public static long slot9;
    public static long slot10;
    public static long slot11;
    public static long slot12;
    public static long slot13;
    public static long slot14;
    public static long slot15;
    /**
     * Becomes true once seedValue holds generator output; getSeedValue checks it both outside and
     * inside the lock, so later calls skip locking.
     */
    public static boolean seed;
    /**
     * Starts at 16 but is overwritten by the first getSeedValue call.
     */
    public static long seedValue;
    /**
     * Cursor into slots 0 to 15; nextRandom keeps it in range by masking with 15.
     */
    public static int position;
    /**
     * Monitor for the one-time seeding in getSeedValue; it is assigned in the static initializer,
     * which completes before any caller can use the class.
     */
    public static Object lock;
    public static long slot0;
    public static long slot1;
    public static long slot2;
    public static long slot3;

    static {
        slot2 = 2L;
        mask = 2;
        index = 36;
        slot1 = 1L;
        offset1 = 1;
        slot3 = 3L;

        if ((getSalt() + offset1) * getSalt() % mask != offset2) {
            index = getSalt();
            offset2 = 37;
        }

        slot4 = 4L;
        slot5 = 5L;
        slot6 = 6L;
        slot7 = 7L;
        slot8 = 8L;
        slot9 = 9L;
        slot10 = 10L;
        slot11 = 11L;
        slot12 = 12L;
        slot13 = 13L;
        slot14 = 14L;
        slot15 = 15L;
        seed = false;
        seedValue = 16L;
        position = 0;
        Object newLock = new Object();
        if (index * (offset1 + index) % mask != 0) {
            index = 94;
            offset2 = getSalt();
        }
        lock = newLock;
        // Initial generator state
        slot0 = 6255856548883177155L;
        slot1 = 8251480629991831577L;
        slot2 = 3229080905521469306L;
        slot3 = -1542118841402161529L;
        slot4 = -7425867488071664999L;
        slot5 = -633500913183389612L;
        slot6 = 6067712926847970047L;
        slot7 = 3724964630079532279L;
        slot8 = 1810356098180887492L;
        slot9 = 7669490210044840324L;
        slot10 = 228852744380417749L;
        slot11 = -3645098856854910109L;
        slot12 = 4105144168894156994L;
        slot13 = 6339035614346699330L;
        slot14 = -2205803370922691114L;
        slot15 = -725006510305487540L;
    }

    public static long nextRandom() {
        long s0 = getSlot(position);
        // Because + binds before &, the cursor wraps as a ring: from 15 it becomes 16 & 15 = 0. s1
        // is the slot just entered and s0 the slot left behind.
        long s1 = getSlot(position = position + 1 & 15);
        // Here >> is an arithmetic shift, so the sign bit of s1 and s0 is copied in from the left
        // during mixing.
        s1 ^= s1 << 31;
        // current is the index of the entered slot, which receives the new value.
        int current = position;
        s1 ^= s0 ^ (s1 >> 11);
        if ((offset1 + index) * index % mask != offset2) {
            index = getSalt();
            offset2 = getSalt();
        }
        // The entered slot is overwritten, so the next call reads this value back as its s0.
        setSlot(current, s1 ^ (s0 >> 30));
        // Reads back the value just stored; the multiplication wraps modulo 2^64, so results span
        // the full signed long range.
        return getSlot(position) * 1181783497276652981L;
    }

    /**
     * Double-checked lazy seeding: the first caller to take the lock advances the generator ten
     * times and keeps only the tenth output, and later callers return that cached value without
     * locking.
     */
    public static int getSeedValue() {
        if (!seed) {
            synchronized (lock) {
                if (!seed) {
                    for (long i = 0L; i < 10L; i += 1L) {
                        seedValue = nextRandom();
                    }
                    seed = true;
                }
            }
        }
        // The int cast keeps only the low 32 bits of the stored long.
        return (int) seedValue;
    }

    public static int getBase() {
        return 2;
    }

    /**
     * Indices outside 0 to 15 fall to the default branch and are ignored, so no slot changes.
     */
    public static void setSlot(int slot, long value) {
        switch (slot) {
            case 0: {
                slot0 = value;
            } break;
            case 1: {
                slot1 = value;
            } break;
            case 2: {
                slot2 = value;
            } break;
            case 3: {
                slot3 = value;
            } break;
            case 4: {
                slot4 = value;
                if (getSalt() * (offset1 + getSalt()) % mask != 0) {
                    index = 60;
                    offset2 = getSalt();
                }
            } break;
            case 5: {
                slot5 = value;
            } break;
            case 6: {
                slot6 = value;
            } break;
            case 7: {
                slot7 = value;
            } break;
            case 8: {
                slot8 = value;
            } break;
            case 9: {
                slot9 = value;
            } break;
            case 10: {
                slot10 = value;
            } break;
            case 11: {
                if ((getSalt() + offset1) * getSalt() % mask != offset2) {
                    index = getSalt();
                    offset2 = getSalt();
                }
                slot11 = value;
            } break;
            case 12: {
                slot12 = value;
            } break;
            case 13: {
                slot13 = value;
            } break;
            case 14: {
                slot14 = value;
            } break;
            case 15: {
                slot15 = value;
            } break;
            default:
                break;
        }
    }

    public static int getSalt() {
        return 95;
    }

    /**
     * Indices outside 0 to 15 return 0 instead of throwing.
     */
    public static long getSlot(int slot) {
        switch (slot) {
            case 0:
                return slot0;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
            case 4:
                return slot4;
            case 5:
                return slot5;
            case 6:
                return slot6;
            case 7:
                return slot7;
            case 8:
                return slot8;
            case 9: {
                long slot9Value = slot9;
                if (index * (offset1 + index) % mask == 0) {
                    return slot9Value;
                }
                index = getSalt();
                offset1 = 59;
                return slot9Value;
            }
            case 10:
                return slot10;
            case 11:
                return slot11;
            case 12:
                return slot12;
            case 13:
                return slot13;
            case 14:
                return slot14;
            case 15:
                return slot15;
            default:
                return 0L;
        }
    }

}
