package app.crypto;

/** A code-point mapper of the hidden-string transforms, like ByteMapper. */
public class RangeMapper extends ByteMapper {
}
