package app.crypto;

/** An entry of StringDecoder's two-key table, like FirstPairTransform. */
public class SecondPairTransform extends FirstPairTransform {
}
