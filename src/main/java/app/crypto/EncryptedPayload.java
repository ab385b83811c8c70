package app.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.encoders.Base64;

/**
 * Data encrypted by an {@link EncryptedStorage}: the cipher text, the IV (nonce) it was encrypted with and the alias
 * of the key. In preferences, cipher text and IV are kept as two strings in one of the {@link Encoding}s.
 */
public final class EncryptedPayload {

    /** How the cipher text and the IV are written as strings: PRIMARY in Base64, SECONDARY in hex. */
    public enum Encoding {
        PRIMARY, SECONDARY;

        String encode(byte[] bytes) {
            return this == PRIMARY ? Base64.toBase64String(bytes) : HexUtils.toHex(bytes);
        }

        byte[] decode(String text) {
            // Null text gives null bytes, so a missing value stays null.
            if (text == null) {
                return null;
            }
            return this == PRIMARY ? Base64.decode(text) : HexUtils.toBytes(text);
        }
    }

    private final byte[] data;
    private final byte[] iv;
    private final String alias;

    public EncryptedPayload(byte[] data, byte[] iv, String alias) {
        this.data = data;
        this.iv = iv;
        this.alias = alias;
    }

    public EncryptedPayload(String cipherText, Encoding cipherTextEncoding, String iv, Encoding ivEncoding, String alias) {
        // The cipher text and the IV may each use a different encoding.
        this(cipherTextEncoding.decode(cipherText), ivEncoding.decode(iv), alias);
    }

    public byte[] getData() {
        // Returned as stored, not copied; changes to the array reach this payload.
        return data;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }

    public String getCipherText(Encoding encoding) {
        return encoding.encode(data);
    }

    public String getIv(Encoding encoding) {
        return encoding.encode(iv);
    }

    public String getCipherTextString() {
        // The string forms default to PRIMARY, that is Base64.
        return getCipherText(Encoding.PRIMARY);
    }

    public String getIvString() {
        return getIv(Encoding.PRIMARY);
    }
}
