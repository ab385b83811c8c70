/*
 * Decodes a string by shifting each code point within its own CharCategory by the shift plus the
 * code point's position, then rebuilding the string from the results.
 */
package app.crypto;

public class ShiftedStringReader extends CipherBase {

    @Override
    public String decode(String input, char shift) {
        int[] buffer = new int[input.length()];
        CodePointIterator iterator = new CodePointIterator(input);
        int index = 0;
        while (iterator.hasNext()) {
            int codePoint = iterator.nextCodePoint();
            CharCategory charCategory = CharCategory.forCodePoint(codePoint);
            int offset = charCategory.compactCodePoint(codePoint);
            // For example, with shift 3 at index 2, 5 is added to the compacted offset before it
            // is expanded back.
            buffer[index] = charCategory.expandCodePoint(offset + (shift + index));
            index++;
        }
        return new String(buffer, 0, index);
    }
}
