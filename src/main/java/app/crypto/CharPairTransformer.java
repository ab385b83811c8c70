/*
 * Abstract string transform keyed by two chars; CharPairShiftTransformer shifts each code point by
 * them.
 */
package app.crypto;

public abstract class CharPairTransformer {

    public abstract String transform(String source, char secondary, char flag);

}
