package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class ByteKey {
    private static final short maxSize = 8000;
    private static final short blockSize = 32;

    private static final byte[] prefixWithMax;
    private static final byte[] suffixWithBlock;
    private static final byte[] prefix;

    public static int seed;
    public static int one;
    public static int two;

    private final byte[] keyBytes;

    // The seed/state checks below only update the static counters; they never change the returned value.
    public static ByteKey getKeyC() {
        ByteKey key = keyC;
        if(((one + seed) * seed) % two() != state) { seed = 97; state = 31; }
        return key;
    }
    
    public static int zero() {
        return 0;
    }
    
    public static int one() {
        return 1;
    }
    
    public static int two() {
        return 2;
    }

    public byte[] getKeyBytes() {
        byte[] bytes = keyBytes;
        if((seed * (one + seed)) % two != 0) { seed = 72; state = ByteKey.fourteen(); }
        return ArrayUtils.copy(bytes);
    }
    
    public static int fourteen() {
        return 14;
    }

    public static final ByteKey keyA;
    public static final ByteKey keyB;
    public static final ByteKey keyC;

    public ByteKey(byte[] keyBytes) {
        this.keyBytes = ArrayUtils.copy(keyBytes);
    }

    public byte[] getPrefixedBytes(boolean withSize) {
        if (withSize) {
            return prefixWithMax;
        } else {
            return Arrays.concatenate(prefix, getKeyBytes());
        }
    }

    public byte[] getSuffix() {
        if((seed * (one + seed)) % two != 0) {seed = fourteen(); state = fourteen();}
        return ArrayUtils.copy(suffixWithBlock);
    }

    public static int state;
    
    static {
        seed = 45;
        one = 1;
        two = 2;
        if(((seed + one()) * seed) % two != zero()) { seed = fourteen(); state = 50; }
        keyA = new ByteKey(HexUtils.toBytes(StringDecoder.decodeString("", '0', '\u00cf', '\u0001')));
        keyB = new ByteKey(HexUtils.toBytes(StringDecoder.decodeString("", '\u0016', '?', '\u0003')));
        keyC = new ByteKey(HexUtils.toBytes(StringDecoder.decodeString("", '#', 'e', '\u0003')));
        prefix = HexUtils.toBytes(StringDecoder.decodeSimple("", '\u0096', '\u0001'));
        prefixWithMax = Arrays.concatenate(prefix, ByteUtils.shortToByteArray(maxSize), HexUtils.toBytes(StringDecoder.decodeString("", '\u00b6', '[', '\0')));
        suffixWithBlock = Arrays.concatenate(HexUtils.toBytes(StringDecoder.decodeSimple("", 'q', '\u0002')), ByteUtils.shortToByteArray(blockSize));
    }
}
