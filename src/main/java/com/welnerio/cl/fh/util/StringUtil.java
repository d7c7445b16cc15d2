/*
 * Emptiness checks that accept null; a whitespace-only string counts as non-empty.
 */
package com.welnerio.cl.fh.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }
}
