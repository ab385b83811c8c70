/*
 * Reads and writes single bits over a copy of a byte array, most significant bit first, so bit 0
 * is the 0x80 bit of the first byte. One cursor, bitPosition, is shared by reads, writes and seek;
 * each read or write starts at the cursor and leaves it just past the last bit touched. Neither
 * operation grows the buffer: both stop at capacityBits() and report progress through the cursor.
 */
package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

public class BitBuffer
{
    private int[] bits;
    private int bitPosition;

    BitBuffer(byte[] buffer)
    {
        // Bytes are stored as sign-extended ints, so negative bytes keep high bits set; only the
        // low eight bits are ever tested, and written entries are masked back to 0..255.
        bits = new int[buffer.length];

        for (int i = 0; i < buffer.length; i++)
        {
            bits[i] = buffer[i];
        }
        bitPosition = 0;
    }

    public int capacityBits()
    {
        return bits.length * 8;
    }
    
    public int getBitPosition()
    {
        return bitPosition;
    }

    /**
     * No range check: the cursor may go negative or past the end, and END counts from just past
     * the last bit, so seek(-1, END) lands on the final bit.
     */
    public int seek(int offset, SeekMode origin)
    {
        switch (origin)
        {
        case SET:
            bitPosition = offset;
            break;
        case CUR:
            bitPosition += offset;
            break;
        case END:
            bitPosition = capacityBits() + offset;
            break;
        default:
            break; 
        }

        return bitPosition;
    }

    /**
     * Copies up to length bits, starting offset bits past the cursor, into dst, packed from bit 7
     * of dst[0] downward; every dst element touched must already be non-null. Returns the bits
     * actually copied, which is fewer near the end. Example: buffer {0xB4, 0xC0}, cursor 3, length
     * 6 reads bits 1,0,1,0,0,1, and dst[0] becomes 0xA4.
     */
    public int readBits(UnsignedInteger[] dst, int offset, int length)
    {
        int totalLength = bitPosition + offset;

        UnsignedInteger dstBytePos = (UnsignedInteger.fromIntBits(0));
        UnsignedInteger dstBitPos = (UnsignedInteger.fromIntBits(0));

        UnsignedInteger currentBytePos = (UnsignedInteger.fromIntBits(totalLength >> 3));
        UnsignedInteger currentBitPos = (UnsignedInteger.fromIntBits(totalLength - (currentBytePos.intValue() << 3)));

        while ((totalLength < (bitPosition + offset + length)) && (totalLength < capacityBits()))
        {
            // if set
            if ((bits[currentBytePos.intValue()] & 1 << 7 - currentBitPos.byteValue()) != 0)
            {
                dst[dstBytePos.intValue()] = UnsignedInteger.fromIntBits((dst[dstBytePos.intValue()].intValue()
                        | (1 << 7 - dstBitPos.intValue())) & 0xFF);
            }
            else
            {
                // ((byte) -1) - bit equals ~bit, so this clears only the target bit.
                dst[dstBytePos.intValue()] = UnsignedInteger.fromIntBits((dst[dstBytePos.intValue()].intValue()
                        & ((byte) -1) - (1 << 7 - (dstBitPos.byteValue())))
                        & 0xFF);
            }

            totalLength += 1;
            if (currentBitPos.intValue() == 7)
            {
                currentBitPos = (UnsignedInteger.fromIntBits(0));
                currentBytePos = currentBytePos.plus(UnsignedInteger.fromIntBits(1));
            }
            else
            {
                currentBitPos = currentBitPos.plus(UnsignedInteger.fromIntBits(1));
            }

            if (dstBitPos.intValue() == 7)
            {
                dstBitPos = UnsignedInteger.fromIntBits(0);
                dstBytePos = dstBytePos.plus(UnsignedInteger.fromIntBits(1));
            }
            else
            {
                dstBitPos = dstBitPos.plus(UnsignedInteger.fromIntBits(1));
            }
            
        }

        // The cursor ends past the skipped offset as well, not only past the bits read.
        length = totalLength - bitPosition - offset;
        bitPosition = totalLength;
        return length;
    }

    /**
     * Writes length bits from src, starting offset bits into src, at the cursor, overwriting
     * existing bits; bits that would fall past capacity are dropped and the cursor stops at the
     * end.
     */
    public void writeBits(byte[] src, int offset, int length)
    {
        int totalLength = bitPosition;

        UnsignedInteger dstBytePos = (UnsignedInteger.fromIntBits((offset >> 3)));
        UnsignedInteger dstBitPos = (UnsignedInteger.fromIntBits((offset - (dstBytePos.intValue() << 3))));

        UnsignedInteger currentBytePos = (UnsignedInteger.fromIntBits(totalLength >> 3));
        UnsignedInteger currentBitPos = (UnsignedInteger.fromIntBits(totalLength - (currentBytePos.intValue() << 3)));

        while ((totalLength < (bitPosition + length)) && (totalLength < capacityBits()))
        {
            if ((src[dstBytePos.intValue()] & 1 << 7 - dstBitPos.byteValue()) != 0)
            {
                bits[currentBytePos.intValue()] = (bits[currentBytePos.intValue()]
                        | (1 << (7 - currentBitPos.byteValue()))) & 0xFF;
            }
            else
            {
                bits[currentBytePos.intValue()] = (bits[currentBytePos.intValue()]
                        & ((byte) -1) - (1 << 7 - (currentBitPos.byteValue()))) & 0xFF;
            }

            totalLength += 1;
            if (currentBitPos.intValue() == 7)
            {
                currentBitPos = UnsignedInteger.fromIntBits(0);
                currentBytePos = currentBytePos.plus(UnsignedInteger.fromIntBits(1));
            }
            else
            {
                currentBitPos = currentBitPos.plus(UnsignedInteger.fromIntBits(1));
            }

            if (dstBitPos.intValue() == 7)
            {
                dstBitPos = UnsignedInteger.fromIntBits(0);
                dstBytePos = dstBytePos.plus(UnsignedInteger.fromIntBits(1));
            }
            else
            {
                dstBitPos = dstBitPos.plus(UnsignedInteger.fromIntBits(1));
            }

        }

        bitPosition = totalLength;
    }

    public enum SeekMode
    {
        SET, CUR, END
    }
}
