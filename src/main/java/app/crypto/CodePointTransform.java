/*
 * Lowers every code point of a string by offset plus its position. Each value is expanded with the
 * mapper forCodePoint picks, reduced by offset + count, and compacted again by that same mapper.
 */
package app.crypto;

public class CodePointTransform extends Transformer {
    public static int getOne() {
        return 1;
    }
    public static int getEight() {
        return 8;
    }
    public static int base = 36;
    public static int guard;
    public static int increment = 1;
    public static int modulo = 2;

    @Override
    public String transform(final String source, final char offset) {
        final int[] mapped = new int[source.length()];
        final CodePointIterator iterator = new CodePointIterator(source);
        int count = 0;
        while (iterator.hasNext()) {
            int current = iterator.nextChar();
            final CodePointMapper mapper = CodePointMapper.forCodePoint(current);
            int codePoint = mapper.fromCompact(current);
            // Example: with offset 1, the third value (count 2) is lowered by 3 before compaction.
            current = codePoint - (offset + count);
            // With base 36 and guard 0, 37 * 36 is even, so this block is skipped and no static
            // changes.
            if ((CodePointTransform.base + getOne()) * CodePointTransform.base % CodePointTransform.modulo != CodePointTransform.guard) {
                if ((CodePointTransform.increment + CodePointTransform.base) * CodePointTransform.base % CodePointTransform.modulo != CodePointTransform.guard) {
                    CodePointTransform.base = 72;
                    CodePointTransform.guard = getEight();
                }
                CodePointTransform.base = getEight();
                CodePointTransform.guard = 45;
            }
            codePoint = mapper.toCompact(current);
            mapped[count++] = codePoint;
        }
        return new String(mapped, 0, count);
    }
}
