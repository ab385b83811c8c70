/*
 * Stateless byte-array helpers: hex formatting, one-step rotation, joining, big- and little-endian
 * integer conversion, whole-array right bit shifts and bitwise OR. The array helpers mostly build
 * new arrays and leave inputs unchanged; rotate on a one-byte array returns the input itself, and
 * some helpers return null for empty or mismatched input.
 */
package com.oblevex.justinmobile.obscured;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteArrays
{
    public static String toHexByte(byte b)
    {
        return String.format("%02X", b & 0xff);
    }

    public static String toHexString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(toHexByte(b));
        return builder.toString();
    }

    /**
     * Moves each byte one slot: {1,2,3} becomes {2,3,1} to the left and {3,1,2} to the right.
     * Returns null for an empty array and the same instance for one byte.
     */
    public static byte[] rotate(byte[] input, Rotation.Direction direction)
    {
        if (input.length == 0)
        {
            return null;
        }
        else if (input.length == 1)
        {
            return input;
        }

        if (direction == Rotation.Direction.LEFT)
            return rotateLeft(input);
        else
            return rotateRight(input);
    }

    private static byte[] rotateLeft(byte[] input)
    {
        byte[] result = new byte[input.length];

        byte first = input[0];

        System.arraycopy(input, 1, result, 0, result.length - 1);

        result[result.length - 1] = first;

        return result;
    }

    private static byte[] rotateRight(byte[] input)
    {
        byte[] result = new byte[input.length];

        byte last = input[input.length - 1];

        System.arraycopy(input, 0, result, 1, result.length - 1);

        result[0] = last;

        return result;
    }

    /**
     * A null side yields a copy of the other side; both null yields null.
     */
    public static byte[] concat(byte[] lh, byte[] rh)
    {
        if (lh == null)
            return copy(rh);
        else if (rh == null)
            return copy(lh);

        byte[] result = Arrays.copyOf(lh, lh.length + rh.length);
        System.arraycopy(rh, 0, result, lh.length, rh.length);
        return result;
    }

    public static byte[] prepend(byte lh, byte[] rh)
    {
        byte[] result = new byte[rh.length + 1];
        System.arraycopy(rh, 0, result, 1, rh.length);
        result[0] = lh;
        return result;
    }

    public static byte[] append(byte[] lhs, byte rhs)
    {
        int lengthL = lhs.length;
        lhs = Arrays.copyOf(lhs, lengthL + 1);
        lhs[lengthL] = rhs;
        return lhs;
    }

    public static byte[] copy(byte[] source)
    {
        return source == null ? null : source.clone();
    }

    /**
     * ByteBuffer is big-endian by default, so the most significant byte comes first in the 8-byte
     * result.
     */
    public static byte[] longToBytes(long x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Byte i lands at bits 8i and up: {0x01, 0x02} gives 0x0201, whereas bytesToLongBE gives
     * 0x0102 for the same input.
     */
    public static long bytesToLongLE(byte[] bytes)
    {
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += (((long) bytes[i]) & 0xFF) << (8 * i);
        }
        return result;
    }

    public static long bytesToLongBE(byte[] bytes)
    {
        long result = 0;
        // Each step shifts the earlier bytes up, so with more than eight bytes only the last eight
        // remain.
        for (int i = 0; i < bytes.length; i++) {
            result <<= 8;
            result += bytes[i] & 0xFF;
        }
        return result;
    }

    /**
     * Shifts the whole array right by discardedBits, filling zeros on the left and dropping bits
     * off the end, and keeps the length. Example: {0xAB, 0xCD} shifted by 4 gives {0x0A, 0xBC};
     * shifted by 12 it gives {0x00, 0x0A}.
     */
    public static byte[] shiftBits(byte[] input, int discardedBits)
    {
        byte[] result = new byte[input.length];

        int shiftRight = discardedBits % 8;
        // A nonzero multiple of 8 is handled as an 8-bit shift with one less byte of padding, so
        // leftMask becomes 0 and each result byte is the whole byte from one slot earlier.
        if (shiftRight == 0)
        {
            if (discardedBits == 0)
            {
                shiftRight = 0;
            }
            else
            {
                shiftRight = 8;
            }
        }

        int bytesToShift = discardedBits / 8;

        int shiftLeft = 8 - shiftRight;
        byte leftMask = (byte) ((1 << shiftLeft) - 1);
        byte rightMask = (byte) (~leftMask);

        for (int i = 0; i < bytesToShift; i++)
        {
            result[i] = 0;
        }

        int padding = 0;

        if (bytesToShift != 0 && shiftRight == 8)
        {
            padding = bytesToShift - 1;
        }
        else
        {
            padding = bytesToShift;
        }

        for (int i = bytesToShift; i < input.length; i++)
        {
            byte resultpart1 = (byte) ((getByteOrDefault(input, i - padding - 1, (byte) 0) << shiftLeft) & rightMask);
            // Masking with leftMask removes the sign bits that >> copies in from negative bytes.
            byte resultpart2 = (byte) ((getByteOrDefault(input, i - padding, (byte) 0) >> shiftRight) & leftMask);

            result[i] = (byte) (resultpart1 | resultpart2);
        }

        return result;
    }

    /**
     * Returns null when the lengths differ.
     */
    public static byte[] or(byte[] lh, byte[] rh)
    {
        if (lh.length != rh.length)
        {
            return null;
        }

        byte[] result = new byte[lh.length];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) ((lh[i] & 0xFF) | (rh[i] & 0xFF));
        }

        return result;
    }

    private static byte getByteOrDefault(byte[] array, int index, byte defaultValue)
    {
        if (index < 0 || index >= array.length)
        {
            return defaultValue;
        }

        return array[index];
    }

	/**
	 * Big-endian low 24 bits; higher bits are dropped, so 0x012345 gives {0x01, 0x23, 0x45}.
	 */
	public static byte[] intToBytes3(int length) {
		byte[] buf = new byte[3];
		buf[2] = (byte) (length & 0xff);
		buf[1] = (byte) ((length >> 8) & 0xff);
		buf[0] = (byte) ((length >> 16) & 0xff);
		return buf;
	}
}
