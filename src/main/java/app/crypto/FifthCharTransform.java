package app.crypto;

/** An entry of StringDecoder's one-key table, like FirstCharTransform. */
public class FifthCharTransform extends FirstCharTransform {
}
