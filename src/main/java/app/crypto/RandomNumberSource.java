package app.crypto;

/**
 * A random-number source of the card's crypto API (RandomSource).
 */
public abstract class RandomNumberSource {
    /**
     * Fills length bytes of dest starting at offset. Failures are reported as CodeException.
     */
    public abstract void fillRandom(byte[] dest, short offset, short length) throws CodeException;

    public abstract void addSeed(byte[] seed, short offset, short length);
}
