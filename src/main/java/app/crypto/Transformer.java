/*
 * Abstract string transform keyed by one char; ModTransformer shifts each code point by it.
 */
package app.crypto;

public abstract class Transformer {

    public abstract String transform(String source, char initial);

}
