/*
 * Converts bytes to and from a 62-character text form that spends 6 bits per character for most
 * values and 5 bits for the two largest digits. encodeBytes walks the bytes with a BitBuffer:
 * 6-bit groups 0 to 59 map to their alphabet index, while groups whose top five bits are 11110 or
 * 11111 become 'y' or 'z' and only five bits are consumed. decodeString reverses this, treats the
 * last character as the bits that finish the final byte, and returns an empty array for malformed
 * input.
 */
package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

public class BitStringCodec
{
    private static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static byte[] decodeString(String s)
    {
        // Output capacity is the number of whole bytes the characters can fill; "W0" gets one
        // byte.
        BitBuffer buffer = new BitBuffer(new byte[s.length() * 6/8]);

        if (s.length() < 1)
        {
            return new byte[0];
        }

        for (int i = 0; i < s.length(); i++)
        {
            if (!alphabet.contains(s.subSequence(i, i + 1)))
            {
                return new byte[0];
            }
        }

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            int value = alphabet.indexOf(c);
            if (value == -1)
            {
                return new byte[0];
            }

            // The last character must complete a partly filled byte: if the cursor sits on a byte
            // boundary, or the value needs more than the free bits, decoding fails. Example: "W0"
            // writes 32 as 100000, then '0' fills the last 2 bits, giving {0x80}.
            if (i == s.length() - 1)
            {
                int usedBits = buffer.getBitPosition() % 8;

                // empty byte cannot be added
                if (usedBits == 0)
                {
                    return new byte[0];
                }

                int availableBits = 8 - usedBits;

                // check if unused bits are 0
                if ((value >> availableBits) > 0)
                {
                    return new byte[0];
                }

                buffer.writeBits(new byte[] { (byte)(value << usedBits) }, 0, availableBits);
            }
            else if (value == 60)
            {
                buffer.writeBits(new byte[] { (byte)0xF0 }, 0, 5);
            }
            else if (value == 61)
            {
                buffer.writeBits(new byte[] { (byte)0xF8 }, 0, 5);
            }
            else
            {
                // Writes the low six bits of the value by starting at bit offset 2 of its byte.
                buffer.writeBits(new byte[] { (byte)value }, 2, 6);
            }
        }

        UnsignedInteger[] buf = new UnsignedInteger[buffer.getBitPosition() / 8];
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] = UnsignedInteger.fromIntBits(0);
        }
        buffer.seek(0, BitBuffer.SeekMode.SET);
        buffer.readBits(buf, 0, 8 * buf.length);

        byte[] result = new byte[buf.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = buf[i].byteValue();
        }

        return result;

    }

    public static String encodeBytes(byte[] bytes)
    {
        StringBuffer result = new StringBuffer();

        BitBuffer buffer = new BitBuffer(bytes);

        UnsignedInteger[] readBits = new UnsignedInteger[1];
        int bitsRead;

        while (true)
        {
            readBits[0] = UnsignedInteger.fromIntBits(0);
            bitsRead = buffer.readBits(readBits, 0, 6);
            if (bitsRead != 6)
            {
                break;
            }

            // The six bits are top-aligned in readBits[0], so >> 3 gives the first five; if they
            // are 11110 or 11111 the group cannot be a value below 60, so one bit is pushed back
            // and a 5-bit symbol is emitted.
            if (UnsignedInteger.fromIntBits(readBits[0].intValue() >> 3).byteValue() == 31)
            {
                result.append(alphabet.charAt(61));
                buffer.seek(-1, BitBuffer.SeekMode.CUR);
            }
            else if (UnsignedInteger.fromIntBits(readBits[0].intValue() >> 3).byteValue() == 30)
            {
                result.append(alphabet.charAt(60));
                buffer.seek(-1, BitBuffer.SeekMode.CUR);
            }
            else
            {
                result.append(alphabet.charAt(UnsignedInteger.fromIntBits(readBits[0].intValue() >> 2).intValue()));
            }
        }

        // Fewer than six leftover bits become one final character holding their value; for {0x80}
        // the groups are 100000 then 00, giving "W0".
        if (bitsRead != 0)
        {
            result.append(alphabet.charAt(UnsignedInteger.fromIntBits(
                    readBits[0].intValue() >> UnsignedInteger.fromIntBits(8 - bitsRead).byteValue()).intValue()));
        }

        return result.toString();
    }
}
