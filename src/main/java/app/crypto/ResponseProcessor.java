/*
 * Callback taking a byte array plus boxed short and byte values, either possibly null.
 */
package app.crypto;

public interface ResponseProcessor {
    void processData(byte[] data, Short shortValue, Byte byteValue);
}
