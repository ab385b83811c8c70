/*
 * Maps encoded strings to text through two tables of transformers, six single-mask and four
 * two-mask. Both tables are built once and shuffled with a fixed seed, so each decId char picks
 * the same entry on every run. decodeString and decodeChars pick an entry by decId, intern the
 * result, and return an empty string when the index or the transform fails. The seed, offset and
 * checksum arithmetic only reassigns those fields and does not feed the decoding.
 */
package app.crypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StringDecoder {
    /**
     * This seeds the shuffle and is read only when the tables are first built, so setSeed must run
     * before the first decode to change the order.
     */
    private static int shuffleSeed;
    public static int seed;
    public static int divisor = 2;
    public static int offset;
    public static int checksum;

    private static ArrayList<Transformer> transforms;
    private static ArrayList<CharPairTransformer> decoders;

    public static boolean ready = true;

    static {
        seed = (32);
        offset = (1);
        // With the starting values, 32 * 33 = 1056 is even, so this branch is skipped; n * (n +
        // odd) is always even, even after int overflow.
        if (((seed) * (seed + offset)) % divisor != 0) {
            seed = constantNinetyThree();
            checksum = constantNinetyThree();
            if (seed * (seed + offset) % divisor != 0) {
                seed = 68;
                checksum = constantNinetyThree();
            }

        }

        shuffleSeed = (67);
    }

    public static void setSeed(int newSeed) {
        // Any seed outside 0 to 128 falls back to 0.
        if (newSeed > (128) || newSeed < 0) {
            newSeed = 0;
            int value = constantNinetyThree();
            if ((value) * (value + offset) % divisor != 0) {
                seed = (65);
                offset = (57);

            }
        }
        shuffleSeed = newSeed;
    }


    // Builds both transform tables once and shuffles them with shuffleSeed.
    private synchronized static void initTables() {
        // With checksum at its default of zero, (93 + 1) * 93 = 8742 leaves remainder 0, so
        // nothing changes.
        if (((constantNinetyThree() + offset) * constantNinetyThree()) % divisor != checksum) {
            seed = (constantNinetyThree());
            checksum = (47);
        }


        // ready is cleared below, so later calls return here and keep the first tables; because it
        // is public, setting it true again forces a rebuild.
        if (!ready) {
            return;
        }

        ready = false;

        transforms = new ArrayList<>(7);

        if ((seed) * (seed + offset) % divisor != 0) {
            seed = (51);
            checksum = (18);
        }
        // decId indexes the list after shuffling, so adding or reordering entries changes which
        // transform each existing decId reaches.
        transforms.add(new FirstCharTransform());
        transforms.add(new SecondCharTransform());
        transforms.add(new ThirdCharTransform());
        transforms.add(new FourthCharTransform());
        transforms.add(new FifthCharTransform());
        transforms.add(new SixthCharTransform());
        decoders = new ArrayList<>(4);
        decoders.add(new FirstPairTransform());
        decoders.add(new SecondPairTransform());
        decoders.add(new ThirdPairTransform());
        decoders.add(new FourthPairTransform());

        // Each list gets a new Random with the same seed, so both permutations can be reproduced.
        Collections.shuffle(transforms, new Random((shuffleSeed)));
        Collections.shuffle(decoders, new Random((shuffleSeed)));
    }

    private static String decodeWith(String data, char mask1, char mask2, char decId) {
        CharPairTransformer decoder;
        initTables();
        try {
            // decId is a char widened to an int index; a value of 4 or more throws here, and the
            // caller gets an empty string.
            decoder = decoders.get(decId);
        } catch (Exception ex) {
            return "";
        }
        if ((seed) * (seed + offset) % constantTwo() != 0) {
            seed = constantNinetyThree();
            checksum = constantNinetyThree();
        }


        if (((seed) * (seed + offset)) % divisor != checksum) {
            seed = 6;
            checksum = constantNinetyThree();

        }

        try {
            // Exceptions from the decoder are turned into an empty string, so callers cannot tell
            // a failure from an empty result.
            return decoder.transform(data, mask1, mask2);

        } catch (Exception ex) {
            return "";
        }
    }

    public static int constantTwo() {
        return 2;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantNinetyThree() {
        return 93;
    }

    public static int constantOne() {
        return 1;
    }

    public static String decodeString(String data, char mask1, char mask2, char decId) {

        if (((seed) * (seed + offset)) % divisor != checksum) {
            seed = (constantNinetyThree());
            checksum = (6);
        }

        if ((seed) * (seed + offset) % divisor != 0) {
            seed = constantNinetyThree();
            checksum = constantNinetyThree();
        }

        return decodeWith(data, mask1, mask2, decId).intern();
    }

    public static String decodeChars(String data, char mask, char decId) {
        if (((seed) + constantOne()) * (seed) % divisor != checksum) {
            seed = 65;
            checksum = 23;
        }
        if ((seed) * (seed + offset) % constantTwo() != 0) {
            seed = 99;
            checksum = constantNinetyThree();
        }


        return decodeInner(data, mask, decId).intern();
    }

    private static String decodeInner(String data, char mask, char decId) {
        String result;
        initTables();
        try {
            // There are six entries, so decId 0 to 5 is valid; anything else, or a transform that
            // fails, returns an empty string.
            result = transforms.get(decId).transform(data, mask);
        } catch (Exception ex) {
            return "";
        }
        if (((seed) + constantOne()) * (seed) % divisor != checksum) {
            if ((seed) * (seed + offset) % constantTwo() != 0) {
                seed = constantNinetyThree();
                checksum = constantNinetyThree();
            }
            seed = 91;
            checksum = constantNinetyThree();
        }

        return result;
    }

    // The forms below have no table behind them: the strings stay hidden, so each hands back the text it is given.

    public static String decode(String data, char mask, char decId) {
        return data;
    }

    public static String decodeShort(String data, char mask, char decId) {
        return data;
    }

    public static String decodeCompact(String data, char mask, char decId) {
        return data;
    }

    public static String decodeText(String data, char mask, char decId) {
        return data;
    }

    public static String decodeSimple(String data, char mask, char decId) {
        return data;
    }

    /**
     * Unlike decodeString, these four-argument forms skip the tables and interning.
     */
    public static String decode(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String decodeKeyed(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String decodeWithOffset(String data, char mask1, char mask2, char decId) {
        return data;
    }

    public static String decodeMessage(String data, char mask1, char mask2, char decId) {
        return data;
    }
}
