/*
 * Keeps the current KeyBundle in memory as a ConnectionBackend. flushChunks replaces it, wipeData
 * resets it to the empty bundle, and readState returns whatever was stored last.
 */
package app.crypto;

public class SessionStore implements ConnectionBackend {
    private KeyBundle session = KeyBundle.empty();

    @Override
    public boolean flushChunks(byte[][] chunks) {
        // Each flush replaces the old bundle outright, pairing the chunks with an empty byte
        // array, and always reports success.
        this.session = new KeyBundle(chunks, new byte[0]);
        // Starting from 1 and 33, (1+33)*33=1122 leaves 0 mod 2, which matches stateB's default of
        // 0, so this block is skipped.
        if ((stepA + seed) * seed % divisor != stateB) {
            seed = getMagicB();
            stateB = getMagicB();
        }
        return true;
    }

    @Override
    public void wipeData() {
        this.session = KeyBundle.empty();
        if (seed * (getMagicC() + seed) % divisor != 0) {
            seed = 13;
            stateB = 0;
        }
    }

    @Override
    public KeyBundle readState() {
        KeyBundle current = session;
        if ((getMagicB() + stepA) * getMagicB() % divisor != stateB) {
            stateB = 12;
        }
        return current;
    }

    public static int divisor = 2;
    public static int seed = 33;
    public static int stepA = 1;
    public static int stateB;
    public static int getMagicB() {return 57;}
    public static int getMagicC() {return 1;}


}
