package app.crypto;

/**
 * Walks the code points of a string in order, as they stand.
 */
public class CodePointIterator {
    private final String text;
    private int index;

    public CodePointIterator(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return index < text.length();
    }

    public int nextChar() {
        return nextCodePoint();
    }

    public int nextCodePoint() {
        // Call only while hasNext is true; past the end codePointAt throws.
        int codePoint = text.codePointAt(index);
        // A surrogate pair counts two chars but is returned as one value.
        index += Character.charCount(codePoint);
        return codePoint;
    }
}
