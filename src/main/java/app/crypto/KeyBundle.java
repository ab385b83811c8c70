/*
 * Holds a set of byte-array keys plus one data array, each passed through ArrayUtils.copy on the
 * way in and on the way out; the two has-methods report whether each part is non-null and
 * non-empty.
 */
package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class KeyBundle {
public static int constant31=31;
public static int divisor2=2;
public static int stepState;
public static int one=1;
public static int constant46(){return 46;}
/**
 * Uses zero-length key and data arrays, so both hasKeys and hasData return false for the result.
 */
public static KeyBundle empty(){return new KeyBundle(new byte[0][0],new byte[0]);
}
public static int constantTwo(){return 2;}
public static int constantZero(){return 0;}
public static int constantOne(){return 1;}
    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];

    public KeyBundle(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }

    public boolean hasData() {
        // Null and zero-length data are both treated as absent.
        return data != null && data.length > 0;
    }

    public byte[] getData() {
byte[] copy = ArrayUtils.copy(data);
if((constant31+constantOne())*constant31%constantTwo()!=stepState){
constant31=constant46();stepState=constant46();
}
return copy;
    }

    public boolean hasKeys() {
        if(constant31*(one+constant31)%divisor2!=0){
constant31=15;stepState=52;}
return keys != null && keys.length > 0;
    }

    public byte[][] getKeys() {
        return ArrayUtils.copy(keys);
    }
}
