/*
 * Shifts each code point forward by its position plus twice the key, compacting and expanding it
 * through its category so results stay in range.
 */
package app.crypto;

public class ShiftEncryptor extends CipherBase {
    @Override
    public String decrypt(String input, char key) {
        int[] codePoints = new int[input.length()];
        CodePointIterator iterator = new CodePointIterator(input);
        int index = 0;
        while (iterator.hasNext()) {
            int codePoint = iterator.nextCodePoint();
            CharCategory category = CharCategory.forCodePoint(codePoint);
            int compactPoint = category.compactCodePoint(codePoint);
            // With key 3, position 0 moves by 6 and position 2 moves by 8.
            int shiftedPoint = compactPoint + (index + key + key);
            codePoints[index] = category.expandCodePoint(shiftedPoint);
            index += 1;
        }
        return new String(codePoints, 0, index);
    }
}
