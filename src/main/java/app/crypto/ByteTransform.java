/*
 * Maps one byte array to another through a single method.
 */
package app.crypto;

public interface ByteTransform {
    byte[] transform(byte[] input);
}
