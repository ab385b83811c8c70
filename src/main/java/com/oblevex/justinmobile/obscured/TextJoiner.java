/*
 * Joins strings with a separator between neighbours: {"a","b"} with "-" gives "a-b".
 */
package com.oblevex.justinmobile.obscured;

public class TextJoiner
{
    public static String join(String[] parts, String separator)
    {
        return String.join(separator, parts);
    }
}
