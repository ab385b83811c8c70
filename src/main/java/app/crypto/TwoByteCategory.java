package app.crypto;

/** A code-point category of the hidden-string ciphers, like ZeroWidthCategory. */
public class TwoByteCategory extends ZeroWidthCategory {
}
