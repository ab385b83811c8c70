/*
 * RandomNumberSource backed by one SecureRandom. fillRandom draws len bytes into a temporary array
 * and copies them to dest from offset. addSeed passes a copied slice to setSeed, which adds to the
 * existing seed rather than replacing it.
 */
package app.crypto;

import java.security.SecureRandom;

public class RandomSource extends RandomNumberSource {

    private java.security.SecureRandom	random;

    public RandomSource() {
        random = new SecureRandom();
    }

    @Override
    public void fillRandom(byte[] dest, short offset, short len) throws CodeException {
        byte[] temp = new byte[len];
        random.nextBytes(temp);
        for (int i = 0, j = offset; i < len; i++, j++) {
            dest[j] = temp[i];
        }
    }

    @Override
    public void addSeed(byte[] seed, short offset, short len) {
        int j = offset;
        byte[] temp = new byte[len];
        for (int i = 0; i < len; i++, j++) {
            temp[i] = seed[j];
        }
        random.setSeed(temp);
    }
}
