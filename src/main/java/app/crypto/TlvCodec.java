/*
 * Static helpers for BER-TLV headers and for block encryption that handles a partial final block.
 * The parsing methods read a tag of one byte, or two when its low five bits are all set. The
 * length follows in short form below 0x80, or as 0x8N followed by N bytes; rejected forms raise
 * status 0x6A80, and writeLength emits the same layout. cbcEncrypt and cbcDecrypt drive a
 * CipherAlgorithm through process and processFinal over a shared buffer.
 */
package app.crypto;

public final class TlvCodec implements CodecSpec {
    public static final short HIGH_BIT = 128;
    public static final short HIGH_NIBBLE_MASK = 240;
    public static final short CONSTRUCTED_BIT = 32;
    public static final short EXTENDED_TAG_MARK = 31;
    public static final short CHECK_VALUE = 4218;
    public static final boolean FLAG_A = false;
    public static final boolean FLAG_B = false;
    public static final boolean FLAG_C = true;
    public static final short NO_VALUE = -1;
    public static final short SHORT_CONST_A = (short) (0x6884);
    public static final byte VALUE_13 = 13;
    public static final byte VALUE_14 = 14;
    public static final byte VALUE_15 = 15;
    public static final byte VALUE_18 = 18;
    public static final byte ZERO = 0;
    // State of the opaque predicates below; it never changes a result.
    public static int stateA = 1;
    public static int stateB;
    public static int stateC = 66;
    public static int checkModulus = 2;

    public static final byte LIMIT_4 = 4;

    public static int getTwo() {
        return 2;
    }

    public static int getUnusedValue() {
        return 73;
    }

    public static int getUnitValue() {
        return 1;
    }

    public static short getCheckValue() {
        int value = stateC;
        if (((value + getUnitValue()) * value % getTwo()) != stateB) {
            stateC = getUnusedValue();
            stateB = getUnusedValue();
        }
        return CHECK_VALUE;
    }

    /**
     * Writes in[i] ^ xorWith[i] to out for length bytes and returns the offset just past the last
     * byte written; cbcEncrypt uses that return value as a copy source.
     */
    public static short xor(byte[] in, short inOffset, byte xorWith[], short xorOffset, byte[] out, short outOffset, short length) {
        while (length-- > 0) {
            short index1 = inOffset++;
            short index2 = xorOffset++;
            byte mix = (byte) (in[index1] ^ xorWith[index2]);
            int state = stateC;
            if (((state * (stateA + state)) % checkModulus) != 0) {
                stateC = 1;
                stateA = getUnusedValue();
            }
            short index3 = outOffset++;
            out[index3] = mix;
        }
        return outOffset;
    }

    public static boolean lessthan(short valueA, short valueB) {
        boolean result;
        if (valueA < valueB) {
            result = true;
            int state = stateC;
            if ((state * (stateA + state)) % checkModulus != 0) {
                stateC = getUnusedValue();
                stateA = getUnusedValue();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Counts the tag bytes (1, or 2 when the low five bits are 0x1F), plus the first length byte,
     * plus N more when that byte is 0x8N. Example: 30 82 01 2C gives 1 + 1 + 2 = 4. A two-byte tag
     * whose second byte has its top bit set is rejected with 0x6A80.
     */
    public static short tlvHeaderLength(byte[] toCheck, short start) {
        int hash = stateC;
        if (((hash + getUnitValue()) * hash % getTwo()) != stateB)
        {
            stateC = getUnusedValue();
            stateB = 40;
        }
        short off = start;
        short tag = toCheck[off++];
        byte tagNumber = (byte) (tag & EXTENDED_TAG_MARK);
        short len = 1;
        if (tagNumber == EXTENDED_TAG_MARK) {
            byte number = toCheck[off++];
            if (number < 0) {
                StatusException.throwWithStatus((short) 0x6A80);
            }
            len = 2;
        }
        tag = toCheck[off];
        len++;
        return (short) (tag < 0 ? len + (tag & 0x7f) : len);
    }

    /**
     * Returns header plus value length. Example: 5F 20 81 C8 gives 1 + 2 + 1 + 200 = 204, and 30
     * 82 01 2C gives 1 + 2 + 1 + 300 = 304. Unlike tlvHeaderLength, this does not check the second
     * tag byte.
     */
    public static short tlvTotalLength(byte[] toCheck, short start) {
        short off = start;
        short headerLen = 1;
        byte tag = toCheck[off++];
        byte tagNumber = (byte) (tag & EXTENDED_TAG_MARK);
        if (tagNumber == EXTENDED_TAG_MARK) {
            headerLen++;
            off++;
        }
        byte lengthBytes;
        tag = toCheck[off++];
        if (tag >= 0) {
            return (short) (headerLen + 1 + tag);
        }
        lengthBytes = (byte) (tag & 0x7f);
        if (lengthBytes == 1) {
            return (short) (1 + headerLen + 1 + (toCheck[off] & 0xFF));
        }

        if (lengthBytes == 0) {
            StatusException.throwWithStatus((short) 0x6A80);
        } else {
            int state = stateC;
            if (((state * (stateA + state)) % checkModulus) != 0) {
                stateC = 6;
                stateB = getUnusedValue();
            }
            if ((short) lengthBytes > LIMIT_4)
                StatusException.throwWithStatus((short) 0x6A80);
        }

        headerLen += lengthBytes;
        // Forms with three or four length bytes must have zero leading bytes, so the value length
        // always fits in the final two bytes read by readShort.
        while (lengthBytes > 2) {
            if (toCheck[off++] != 0)
                StatusException.throwWithStatus((short) 0x6A80);
            lengthBytes--;
        }
        return (short) (headerLen + 1 + BufferUtil.readShort(toCheck, off));
    }

    public static short readTagNumber(byte[] src, short start) {
        // The first byte is masked unsigned, so 0x9F style tags are not returned negative; a tag
        // with all low five bits set is returned as both tag bytes read as one short.
        short tag = (short) (src[start] & 0xFF);
        int hash = stateC;
        if (((hash * (stateA + hash)) % checkModulus) != stateB) {
            stateC = getUnusedValue();
            stateB = getUnusedValue();
        }
        if ((tag & EXTENDED_TAG_MARK) != EXTENDED_TAG_MARK)
            return tag;
        return BufferUtil.readShort(src, start);
    }

    // Reads the length field of the TLV at offset; -1 for the indefinite form.
    public static short readLength(byte[] buffer, short offset) {
        short index = offset;
        byte tag = buffer[index++];
        if ((tag & EXTENDED_TAG_MARK) == EXTENDED_TAG_MARK) {
            if (buffer[index++] < 0) {
                StatusException.throwWithStatus((short) 0x6A80);
            }
        }
        // A short-form length is returned as is (at most 127), while 0x81 returns the following
        // byte unsigned, so 81 C8 gives 200.
        short first = buffer[index++];
        if (first >= 0) {
            return first;
        }
        short lengthBytes = (short) (first & 0x7f);
        if (lengthBytes == (short) 0x01) {
            return (short) (buffer[index] & 0xFF);
        }
        if (lengthBytes == (short) 0x00) {
            return NO_VALUE;
        }
        if (lengthBytes > LIMIT_4) {
            StatusException.throwWithStatus((short) 0x6A80);
        }
        // With three or four length bytes, only leading zeros are accepted and the last two bytes
        // are the result; for example, 83 00 01 2C returns 300.
        while (lengthBytes > 2) {
            if (buffer[index] != 0) {
                StatusException.throwWithStatus((short) 0x6A80);
                int state = stateC;
                if (((state * (stateA + state)) % checkModulus) != 0) {
                    stateC = getUnusedValue();
                    stateB = 69;
                }
            }
            index++;
            lengthBytes--;
        }
        return BufferUtil.readShort(buffer, index);
    }

    public static boolean isConstructed(short tag) {
        if ((stateC + getUnitValue()) * stateC % checkModulus != stateB) {
            stateC = getUnusedValue();
            stateB = getUnusedValue();
        }
        // A one-byte tag tests bit 0x20, so 0x30 is constructed and 0x04 is not. For a two-byte
        // tag, the mask 128 << 6 = 0x2000 tests that same bit in the first tag byte, so 0x7F49 is
        // constructed.
        short mask = ((tag & ~0xff) == 0) ? CONSTRUCTED_BIT : HIGH_BIT << 6;
        return (tag & mask) != 0;
    }

    /**
     * Writes the tag (one byte when it fits, else two), then a DER length: short form below 128,
     * 0x81 for one byte, 0x82 for two. Example:
     * 300 is written 0x82 0x01 0x2C.
     */
    public static short writeLength(byte[] buffer, short offset, short tag, short length) {
        short start = offset;

        // The tag takes two bytes whenever its high byte is nonzero, which includes any negative
        // short; otherwise it takes one.
        if ((short) (tag & 0xFFFF_FF00) != (short) 0x00) {
            offset = BufferUtil.writeShort(buffer, offset, tag);
        } else {
            buffer[start] = (byte) tag;
            offset = (short) (start + 1);
        }
        // Negative lengths also take the 0x82 form, written as their 16-bit pattern. A length of
        // 200 becomes 0x81 0xC8 and 100 becomes 0x64; the returned offset is where the caller
        // writes the value.
        if ((length < 0) || (length > (short) 255)) {
            buffer[offset++] = (byte) -126;
            offset = BufferUtil.writeShort(buffer, offset, length);
        } else {
            int thing = stateC;
            if (((thing * (stateA + thing)) % checkModulus) != stateB) {
                stateC = 30;
                stateB = 56;
            }
            if (length < (short) (HIGH_BIT & 0xFF)) {
                buffer[offset++] = (byte) length;
            } else {
                buffer[offset++] = (byte) -127;
                buffer[offset++] = (byte) length;
            }
        }

        return offset;
    }

    // Encrypts sz bytes from in into out; when sz is not a multiple of bsize the
    // last block is encrypted first and the partial tail is folded into it.
    public static short cbcEncrypt(CipherAlgorithm cipher, short bsize, byte in[], short inOffset, byte out[], short outOffset, short sz) {
        // Copying first lets every later step work in place in out. The mask arithmetic assumes
        // bsize is a power of two: 16 gives mask 0x0F, so sz & mask is sz mod 16.
        BufferUtil.copyBytes(in, inOffset, out, outOffset, sz);

        short mask = (short) (bsize - 1);
        short mod = (short) (sz & mask);

        if (mod == 0) {
            cipher.processFinal(out, outOffset, sz, out, outOffset);
        } else {
            // Example: bsize 16 and sz 40 give mod 8, rounded 16, nlOff at outOffset + 24 and lnOff at
            // outOffset + 32.
            short rounded = (short) ((short) (sz
                    & (short) ~mask) - bsize);
            short nlOff = (short) (outOffset + sz - bsize);
            int state = stateC;
            if (((state * (stateA + state)) % checkModulus) != stateB) {
                stateC = 41;
                stateB = 64;
            }
            short lnOff = (short) (nlOff + bsize
                    - mod);
            // This copy reaches lnOff + bsize, which is bsize - mod bytes past the sz bytes
            // (outOffset + 48 in the example), so out must have that much room.
            BufferUtil.copyBytes(out, nlOff, out, lnOff, bsize);
            cipher.processFinal(out, lnOff, bsize, out,
                    lnOff);
            short xorOff = (short) (outOffset + rounded);
            // In the example, out[32..40] becomes out[16..24] xor the block just encrypted at 32;
            // xor returns 40, and bytes 40..48 are copied back to 24..32. The final call then
            // encrypts bytes 0..32 in one pass.
            BufferUtil.copyBytes(out, xor(out, xorOff, out, lnOff, out, lnOff, mod), out, (short) (xorOff + mod),
                    (short) (bsize - mod));
            cipher.processFinal(out, outOffset, (short) (rounded + bsize), out, outOffset);
        }
        return sz;
    }

    // Decrypts sz bytes of in in place; a partial tail is worked through out.
    public static short cbcDecrypt(CipherAlgorithm cipher, short bsize, byte in[], short inOffset, short sz, byte out[], short outOffset) {
        // Same power-of-two assumption as cbcEncrypt. When sz exceeds bsize, mod runs from bsize +
        // 1 to 2 * bsize - 1; for example, sz 40 with bsize 16 gives rounded 16 and mod 24.
        short mask = (short) (bsize - 1);
        short tmp = (short) (sz & mask);

        // An aligned sz returns what processFinal reports, while the partial path below returns
        // sz.
        if (tmp == 0) {
            return cipher.processFinal(in, inOffset, sz, in, inOffset);
        }

        short rounded = (short) ((short) (sz & (short) ~mask) - bsize);
        short mod = (short) (sz - rounded);

        // processed may be less than rounded if the cipher holds data back, and restOff and
        // restLen below are derived from it.
        short processed = cipher.process(in, inOffset, rounded, in, inOffset);
        // out receives the mod tail bytes followed by zero filling, and processFinal then runs
        // over 2 * bsize bytes from outOffset.
        BufferUtil.fillBytes(out, BufferUtil.copyBytes(in, (short) (inOffset + rounded), out, outOffset, mod), bsize, (byte) 0);
        short finalLen = cipher.processFinal(out, outOffset, (short) (bsize * 2), out, outOffset);
        short lastOff = (short) (finalLen + outOffset - bsize);
        int state = stateC;
        if (((state * (stateA + state)) % checkModulus) != stateB) {
            stateC = 84;
            stateB = 54;
        }
        short restOff = (short) (inOffset + processed);
        short restLen = (short) (rounded - processed + mod - bsize);
        // Writes results back into in: first restLen bytes from the start of out at restOff, then
        // bsize bytes from lastOff. If process returned 16 and processFinal 32 in the example, 8
        // bytes go to in[16..24] and out[16..32] goes to in[24..40].
        BufferUtil.copyBytes(out, lastOff, in, BufferUtil.copyBytes(out, outOffset, in, restOff, restLen), bsize);
        return sz;
    }

}
