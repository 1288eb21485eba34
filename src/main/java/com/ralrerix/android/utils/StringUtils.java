/*
 * Null-safe string checks, where blank means empty after trimming whitespace.
 */
package com.ralrerix.android.utils;

public class StringUtils {
    private static final String SYSTEM_NEWLINE = System.getProperty("line.separator");

    /**
     * "  " and null count as blank; " a " does not.
     */
    public static boolean isNullOrBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Two nulls are equal; null and any non-null are not.
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    public static boolean equalsIgnoreCaseNullSafe(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equalsIgnoreCase(s2);
    }
}
