/*
 * Static byte helpers for the Haefele exchange. They read fields from a decoded device name,
 * compute a 16-bit CRC, read stored CRCs back, and convert between signed bytes and unsigned ints.
 */
package com.alrivo.smartLockModule.haefele;

public class HaefeleUtils {


    public static int unwrapDeviceNumber(byte[] encodedName){
        // Reads two bytes as unsigned, big-endian; needs at least two bytes.
        int value1 = ((encodedName[0] < 0) ? (encodedName[0] & 0xFF) : encodedName[0]);
        int value2 = ((encodedName[1] < 0) ? (encodedName[1] & 0xFF) : encodedName[1]);

        return (value1 << 8) + value2;
    }

    public static int unwrapSpecialArea(byte[] encodedName){
        // Returns the third byte as unsigned, 0..255; needs at least three bytes.
        return ((encodedName[2] < 0) ? (encodedName[2] & 0xFF) : encodedName[2]);
    }

    /**
     * 16 bit CRC (reflected polynomial 0x8408) seeded with lastcrc,
     * over the bytes from index 1 up to codelength - 1
     */
    public static int calculateCRC16( int lastcrc, byte[] codearray, int codelength){
        int crcvalid, crcvalid2;

        crcvalid = lastcrc;

        // Index 0 is skipped. If codelength is 1 or less, the result is lastcrc inverted and
        // masked to 16 bits.
        for(int i = 1; i < codelength; i++) {
            crcvalid ^= byteAsInt(codearray[i]);

            for(int l = 0; l < 8; l++) {
                if ((crcvalid & 1) == 1) {
                    crcvalid2 = crcvalid >> 1;
                    crcvalid = crcvalid2 ^ 0x8408;
                } else {
                    crcvalid = crcvalid >> 1;
                }
            }
        }
        // Inverting and masking keeps the result in 0..65535.
        crcvalid ^= 0xFFFF;
        crcvalid &= 0xFFFF;

        return crcvalid;
    }

    /**
     * extract CRC value from code string
     * @param code code array
     * @return CRC value
     */
    public static int extractCRC(byte[] code){
        int codelength;
        int temp1, temp2;
        int crc;

        codelength = code.length;

        // The last byte is high and the one before it low, so ...0x34, 0x12 gives 0x1234.
        temp1 = byteAsInt(code[codelength - 1]);
        temp2 = byteAsInt(code[codelength - 2]);

        crc = temp1 << 8;
        crc += temp2;

        return crc;
    }

    /**
     * reads the CRC stored low byte first just before position lenhighbyte
     */
    public static int createLoHiCRC(byte[] code, int lenhighbyte){
        int crcacomplete, temp1, temp2;

        // Gives the same result as extractCRC when lenhighbyte equals code.length.
        temp1 = byteAsInt(code[lenhighbyte-1]);
        temp2 = byteAsInt(code[lenhighbyte-2]);

        crcacomplete = temp1 << 8;
        crcacomplete += temp2;

        return crcacomplete;
    }

    public static int byteAsInt(byte orig){
        // Equivalent to orig & 0xFF, for example (byte) -1 gives 255.
        return ((orig < 0) ? (orig & 0xFF) : orig);
    }

    public static byte intAsByte(int orig){
        // Keeps only the low 8 bits, so 0x1234 becomes 0x34; callers rely on this to drop bits
        // above a shifted high byte.
        return (byte) orig;
    }
}
