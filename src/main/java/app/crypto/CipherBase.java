package app.crypto;

/**
 * Base of the shift ciphers of the hidden strings. The strings stay hidden (no decoder is kept), so the base hands
 * back the text it is given.
 */
public abstract class CipherBase {
    /**
     * Hands back input as it stands; the key takes no part.
     */
    public String decode(String input, char key) {
        return input;
    }

    public String decrypt(String input, char key) {
        return input;
    }
}
