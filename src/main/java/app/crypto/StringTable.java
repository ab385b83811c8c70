/*
 * Pairs an array of integer codes with a same-length string array that decodeStrings fills by
 * reading one string per non-zero code from a PackedStrings source. A size and a text value are
 * kept through plain getters and setters. Every method except the constructor first evaluates
 * arithmetic on the shared static guard fields and may reassign them, but this never changes what
 * the method returns or stores.
 */
package app.crypto;

public class StringTable {

    private int[] codes;
    private int size;
    private String[] strings;
    private String text;
    // Opaque guard state; the checks below only ever rewrite these static fields.
    public static int guard = 88;
    public static int guardStep = 1;
    public static int guardModulus = 2;
    public static int guardExpected;

    public StringTable(int size, int[] codes) {
        this.size = size;
        this.codes = codes;
        // Slot i of strings belongs to codes[i]; every slot stays null until decodeStrings runs.
        strings = new String[codes.length];
    }

    public static int getBaseA() {
        return 52;
    }

    public static int getBaseB() {
        return 2;
    }

    public static int getBaseC() {
        return 1;
    }

    public int getSize() {
        // Example: 88 * (1 + 88) = 7832, and 7832 % 2 = 0, which equals the initial guardExpected
        // of 0, so the branch is skipped.
        if ((guard * (guardStep + guard)) % guardModulus != guardExpected) {
            guard = getBaseA();
            guardExpected = getBaseA();
            if (guard * (guardStep + guard) % getBaseB() != guardExpected) {
                guard = 84;
                guardExpected = 54;
            }
        }
        try {
            return this.size;
        } catch (Exception e) {
            throw e;
        }
    }

    public void decodeStrings(PackedStrings packedStrings) {
        // The loop has no condition of its own and ends through the i >= codes.length check, so an
        // empty codes array returns at once.
        for (int i = 0; ; i++) {
            if ((guard * (guardStep + guard)) % guardModulus != guardExpected) {
                guard = getBaseA();
                guardExpected = 30;
            }
            if (i >= this.codes.length) {
                return;
            }
            try {
                // A zero code is skipped and its slot keeps its previous value.
                if (this.codes[i] != 0) {
                    if (((getBaseA() + getBaseC()) * getBaseA()) % guardModulus != guardExpected) {
                        guard = getBaseA();
                        guardExpected = 16;
                    }
                    // An exception from readString stops the loop. Earlier slots stay filled and
                    // later ones stay untouched.
                    this.strings[i] = packedStrings.readString(this.codes[i]);
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public String getText() {
        if ((guard * (guardStep + guard)) % guardModulus != guardExpected) {
            guard = 81;
            guardExpected = 17;
            // With guardModulus at 2, 81 * 82 = 6642 is even, so this inner branch is skipped.
            if (81 * (getBaseC() + 81) % guardModulus != 0) {
                guard = getBaseA();
                guardExpected = 13;
            }
        }
        try {
            return this.text;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setText(String str) {
        if (guard * (guardStep + guard) % getBaseB() != 0) {
            guard = getBaseA();
            guardExpected = 96;
            if (guard * (guardStep + guard) % guardModulus != 0) {
                guard = getBaseA();
                guardExpected = getBaseA();
            }
        }
        try {
            this.text = str;
        } catch (Exception e) {
            throw e;
        }
    }

    public String[] getStrings() {
        // This returns the table's own array rather than a copy, so writes by callers change the
        // table.
        String[] strArr = this.strings;
        if (guard * (guardStep + guard) % guardModulus != 0) {
            guard = getBaseA();
            guardExpected = 60;
        }
        return strArr;
    }
}
