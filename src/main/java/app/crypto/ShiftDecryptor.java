/*
 * Reverses a per-position shift on each code point, working in its category's compact form so
 * results wrap within the same range.
 */
package app.crypto;

public class ShiftDecryptor extends CipherBase {
    @Override
    public String decrypt(String input, char key) {
        // Sized by the UTF-16 length, which is never less than the code point count, so index
        // stays in bounds.
        int[] codePoints = new int[input.length()];
        CodePointIterator iterator = new CodePointIterator(input);
        int index = 0;
        while (iterator.hasNext()) {
            int codePoint = iterator.nextCodePoint();
            CharCategory category = CharCategory.forCodePoint(codePoint);
            int compactPoint = category.compactCodePoint(codePoint);
            // At position 2 with key 3 this subtracts 5, and the category's expand step wraps
            // negative results.
            int reversedPoint = compactPoint - (key + index);
            codePoints[index] = category.expandCodePoint(reversedPoint);
            index += 1;
        }
        return new String(codePoints, 0, index);
    }
}
