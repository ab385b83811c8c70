package app.crypto;

/**
 * The type of the card's TLV and block codec (TlvCodec); its callers reach nothing through it.
 */
public interface CodecSpec {
}
