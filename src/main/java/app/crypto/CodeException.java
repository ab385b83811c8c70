/*
 * Status exception that carries a short code; throwStatus builds and throws one, and the five
 * constants supply codes 1 to 5.
 */
package app.crypto;

public class CodeException extends StatusException {
    public static final short CODE_ONE = 1;
    public static final short CODE_TWO = 2;
    public static final short CODE_THREE = 3;
    public static final short CODE_FOUR = 4;
    public static final short CODE_FIVE = 5;
    public CodeException(final short code) {
        super(code);
    }

    public static void throwStatus(final short code) {
        throw new CodeException(code);
    }
}
