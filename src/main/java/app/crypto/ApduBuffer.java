/*
 * Holds a 300-byte data buffer with a six-byte state array and six flags that move one request or
 * response through fixed phases. Writing goes beginRequest, setLength, then writeBuffer or copyIn,
 * which hand bytes to CipherOps.appendBytes and count down the declared length. Reading goes
 * through finishResponse, which takes a byte count from buffer[4], and then readBuffer, which
 * measures blocks with CipherOps.scanLength. resetFlags zeroes everything so a new exchange can
 * begin.
 */
package app.crypto;

public final class ApduBuffer {
    public static final byte ZERO_B = 0;
    public static final byte ONE = 1;
    public static final byte ONE_B = 1;
    private static final short SHORT_ONE = ONE;
    public static final byte TWO_B = 2;
    private static final byte TWO_A = TWO_B;
    private static final byte TWO_C = 2;
    public static final byte THREE_B = 3;
    private static final byte THREE_A = THREE_B;
    private static final byte THREE_C = 3;
    public static final byte TAG_FOUR = 4;
    private static final byte LENGTH_FOUR = TAG_FOUR;
    public static final byte MASK_LOW = 15;
    private static final byte FLAG_FOUR = TAG_FOUR;
    public static final byte FIVE_B = 5;
    private static final byte FIVE_A = FIVE_B;
    private static final byte FIVE_C = 5;
    public static final byte SIZE_SIX_B = 6;
    private static final byte SIZE_SIX_A = SIZE_SIX_B;
    private static final byte SIZE_SIX_C = 6;
    public static final byte STATUS_OK = 0;
    public static final byte CLASS_A0 = (byte) 160;
    public static final byte CLASS_80 = (byte) 128;
    public static final byte CLASS_90 = (byte) 144;
    private static final byte ONE_A = ONE;
    private static final byte ONE_C = ONE;
    public static final byte ZERO_C = ZERO_B;
    public static final byte CODE_F0 = (byte) 240;
    public static final byte CODE_FC = (byte) 252;
    public static final byte CODE_FE = (byte) 254;
    public static final byte CODE_FD = (byte) 253;
    public static final byte CODE_FF = (byte) 255;
    private static final byte STATE_IDLE = ZERO_B;
    private static final byte STATE_READY = STATE_IDLE;
    private static final short MAX_SW = 258;
    private static final short MAX_BUFFER = 300;
    private static final byte INDEX_ZERO = ZERO_B;
    /**
     * Indexes: 0 is set by either begin call, 1 by setLength, 2 marks a declared length of 256, 3
     * is set by beginResponse, 4 by finishResponse, and 5 makes writeBuffer fail with reason 1.
     * writeBuffer clears 2; resetFlags clears all.
     */
    private boolean[] flags;
    private byte[] buffer;
    /**
     * Indexes: 0 is the remaining write count (0 reads as 256), 1 the length writeBuffer still
     * accepts, 2 the bytes left for readBuffer to scan, 3 a pending value readBuffer returns once,
     * and 4 the phase code from getStatusByte.
     */
    private byte[] state;

    public ApduBuffer() {
        this.buffer = ByteFactory.allocateBytes(MAX_BUFFER, ONE);
        this.state = ByteFactory.allocateBytes(SIZE_SIX_A, ONE);
        this.flags = ByteFactory.allocateFlags(SIZE_SIX_B, ONE);
    }

    /**
     * Copies source to the start of buffer; a source over 300 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public ApduBuffer(byte[] source) {
        this();
        int bound = source.length;
        int indexOffset = INDEX_ZERO + bound;
        int offset = INDEX_ZERO;
        for (int i = offset; i < indexOffset; i++) {
            this.buffer[offset++] = source[i];
        }
    }

    public static void getCurrent() throws ReasonException {
        throw new UnsupportedOperationException("Static access to current APDU not supported");
    }

    public static short getMinBlockSize() {
        return SHORT_ONE;
    }

    public static short getMaxSw() {
        return MAX_SW;
    }

    public static byte getCurrentP1() {
        throw new UnsupportedOperationException("Static access to current APDU not supported");
    }

    public static byte[] getCurrentBuffer() throws SecurityException {
        throw new UnsupportedOperationException("Static access to current APDU not supported");
    }

    /**
     * Returns 256 when flags[2] is set, because setLength(256) stores (byte)256 = 0 in state[1];
     * otherwise it reads state[1] unsigned, so a stored -56 yields 200.
     */
    private short getLengthByte() {
        if (this.flags[TWO_B]) {
            return (short) SHORT_ONE << (byte) 8;
        } else {
            return (short) (this.state[ONE] & 0xff);
        }
    }

    /**
     * Keeps the high nibble only if it is 0x80, 0x90, 0xA0 or 0, and the low nibble only if it is
     * 0 or 1, zeroing whichever part fails: 0x91 stays 0x91, 0x93 becomes 0x90 and 0xB1 becomes
     * 0x01.
     */
    public static void setStatusByte(byte status) {
        byte maskedUpper = (byte) (status & ~MASK_LOW);
        byte maskedLower = (byte) (status & MASK_LOW);
        if (maskedUpper != CLASS_80 && maskedUpper != CLASS_90 && maskedUpper != CLASS_A0 && maskedUpper != STATUS_OK) {
            maskedUpper = STATUS_OK;
        }
        if (maskedLower != STATUS_OK && maskedLower != ONE) {
            maskedLower = STATUS_OK;
        }

        CipherOps.setStatus((byte) (maskedUpper | maskedLower));
    }

    public static byte getCurrentStatus() {
        return CipherOps.getStatus();
    }

    public static ApduBuffer getCurrentInstance() throws SecurityException {
        throw new UnsupportedOperationException("Static access to current APDU not supported");
    }

    private short getStateLength() {
        short stored = state[STATE_READY];
        if (stored == STATE_IDLE) {
            return (short) SHORT_ONE << (byte) 8;
        }
        return (short) (state[STATE_READY] & 0xff);
    }

    /**
     * bufferOffset is the start offset in the buffer and length is the byte count. Bad bounds give
     * reason 2, and a missing length or flags[5] gives reason 1. A zero count changes nothing.
     */
    public final void writeBuffer(short bufferOffset, short length) throws ReasonException {
        if (bufferOffset < STATE_IDLE || length < STATE_IDLE || (short) (bufferOffset + length) > MAX_BUFFER) {
            ReasonException.throwWithReason((short) 2);
        }
        if (!flags[ONE] || flags[FIVE_C]) {
            ReasonException.throwWithReason((short) 1);
        }

        if (length == 0) {
            return;
        }

        short available = getLengthByte();
        if (length > available) {
            ReasonException.throwWithReason((short) 1);
        }

        getStateLength();

        CipherOps.appendBytes(this.buffer, bufferOffset, length);
        // Example: after setLength(256), a write of 100 leaves 156 in state[0] and state[1], so
        // the next write may take at most 156; writing those 156 reaches 0 and sets phase 6.
        short remaining = (short) (available - length);
        if (remaining == 0) {
            state[INDEX_ZERO + TAG_FOUR] = STATE_IDLE + SIZE_SIX_B;
        } else {
            state[INDEX_ZERO + TAG_FOUR] = INDEX_ZERO + FIVE_B;
        }
        state[STATE_READY] = (byte) remaining;
        state[STATE_READY + ONE] = state[STATE_READY];
        // From here on getLengthByte must read state[1]; leaving flags[2] set would keep reporting
        // 256 after a partial write.
        flags[TWO_B] = false;
    }

    /**
     * Order matters: beginRequest sets flags[0], which setLength needs, and setLength sets
     * flags[1], which writeBuffer needs. beginRequest fails once flags[0] is set, so this works
     * once per resetFlags.
     */
    public final void prepareWrite(short offset, short length) throws ReasonException {
        this.beginRequest();
        this.setLength(length);
        this.writeBuffer(offset, length);
    }

    /**
     * Needs flags[4] from finishResponse and flags[0] clear. A nonzero state[3] is returned once
     * and cleared. Otherwise, while state[2] is nonzero, the block at index is measured and
     * subtracted: with 10 left, a block of 4 leaves 6 and phase 1, and reaching 0 sets phase 2.
     */
    public final short readBuffer(short index) throws ReasonException {
        if (!flags[INDEX_ZERO + TAG_FOUR] || flags[INDEX_ZERO]) {
            ReasonException.throwWithReason((short) 1);
        }

        short prevRead = (short) (state[TWO_B] & 255);

        // The 133 limit applies only while bytes remain, so index 132 fails then but passes once
        // state[2] is 0.
        if (index < STATE_IDLE || (prevRead > INDEX_ZERO && (short) (index + ONE) >= 133)) {
            ReasonException.throwWithReason((short) 2);
        }

        short pending = (short) (state[THREE_B] & 255);
        if (pending != 0) {
            state[THREE_B] = STATE_IDLE;

            if (prevRead == 0) {
                state[INDEX_ZERO + TAG_FOUR] = TWO_B;
            } else {
                state[INDEX_ZERO + TAG_FOUR] = ONE;
            }

            return pending;
        } else {
            if (prevRead != 0) {
                short blockLength = CipherOps.scanLength(this.buffer, index);

                if (blockLength < 0) {
                    ReasonException.throwWithReason((short) 4);
                }
                short remaining = (short) (prevRead - blockLength);
                state[TWO_B] = (byte) remaining;
                if (remaining == 0) {
                    state[INDEX_ZERO + TAG_FOUR] = TWO_B;
                } else {
                    state[INDEX_ZERO + TAG_FOUR] = ONE;
                }

                return blockLength;
            } else {
                state[INDEX_ZERO + TAG_FOUR] = TWO_B;
                return (short) 0;
            }
        }
    }

    /**
     * Sets flags[0], flags[3] and phase 3, then returns getStateLength. Fails with reason 1 if
     * either begin call already ran since resetFlags.
     */
    public final short beginResponse() throws ReasonException {
        if (!this.flags[STATE_READY]) {

        } else {
            ReasonException.throwWithReason((short) 1);
        }

        this.flags[STATE_READY] = true;
        this.flags[THREE_B] = true;
        this.state[INDEX_ZERO + TAG_FOUR] = THREE_B;

        return getStateLength();
    }

    /**
     * When state[3] is zero, it loads the count from buffer[4] into state[2], zeroes state[0] and
     * sets flags[4], then reads from offset 5, just past that count byte. flags[0] must be clear,
     * so an earlier begin call leads to reason 1.
     */
    public final short finishResponse() throws ReasonException {
        if (state[THREE_B] == INDEX_ZERO) {
            if (flags[INDEX_ZERO + TAG_FOUR] || flags[STATE_READY]) {
                ReasonException.throwWithReason((short) 1);
            }

            flags[INDEX_ZERO + TAG_FOUR] = true;
            short space = buffer[INDEX_ZERO + FLAG_FOUR];
            state[TWO_B] = (byte) space;
            state[STATE_READY] = STATE_IDLE;
        }
        return readBuffer(FIVE_B);
    }

    public final void resetFlags() {
        short i = INDEX_ZERO;
        short length = (short) buffer.length ;
        byte value = INDEX_ZERO;
        BufferUtil.fillBytes(this.buffer, i, length, value);
        BufferUtil.fillBytes(this.state, INDEX_ZERO, (short) state.length , STATE_IDLE);
        i = INDEX_ZERO;
        while (i < this.flags.length) {
        	flags[i] = false;
            i++;
            i = (byte) i;
        }
    }

    /**
     * The phase is 3 after a begin call, 4 after setLength, 5 or 6 after writeBuffer, 1 or 2 after
     * readBuffer, and 0 after resetFlags.
     */
    public final byte getStatusByte() {
        return state[INDEX_ZERO + TAG_FOUR];
    }

    public final byte getNoStatus() {
        return 0;
    }

    /**
     * Same as beginResponse, but leaves flags[3] clear.
     */
    public final short beginRequest() throws ReasonException {
        if (!this.flags[STATE_READY]) {

        } else {
            ReasonException.throwWithReason((short) 1);
        }

        this.flags[STATE_READY] = true;
        this.state[INDEX_ZERO + TAG_FOUR] = THREE_B;

        return getStateLength();
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Declares 0 to 256 bytes, once per begin; 256 wraps to 0 in state[1], so flags[2] records it.
     */
    public final void setLength(short length) throws ReasonException {
        if (!this.flags[STATE_READY]) {
            ReasonException.throwWithReason((short) 1);
        }

        if (this.flags[ONE]) {
            ReasonException.throwWithReason((short) 1);
        }

        if (length > 256 || length < STATE_IDLE) {
            ReasonException.throwWithReason((short) 3);
        }

        this.flags[ONE] = true;
        this.state[INDEX_ZERO + TAG_FOUR] = TAG_FOUR;
        this.state[ONE] = (byte) length;
        if (length == (short) SHORT_ONE << (byte) 8) {
            this.flags[TWO_B] = true;
        }
    }

    /**
     * Fills buffer from offset 0 in chunks of at most 300 bytes, calling writeBuffer after each
     * chunk; length 100 gives one copy and writeBuffer(0, 100). A zero or negative length does
     * nothing.
     */
    public final void copyIn(byte[] source, short index, short length) throws ReasonException, SecurityException {
        byte[] buffer = this.getBuffer();
        short blockSize = (short) buffer.length;

        while (length > STATE_IDLE) {
            if (length < blockSize) {
                blockSize = length;
            }
            BufferUtil.copyBytesChecked(source, index, buffer, STATE_IDLE, blockSize);
            this.writeBuffer(STATE_IDLE, blockSize);

            length -= blockSize;
            index += blockSize;
        }

    }
}
