package com.taobao.tomcat.monitor.util;

/**
 * String helpers for checks and for padding table cells.
 */
public class StringUtils {

    /** null, empty or whitespace only */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /** one or more digits and nothing else */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit accepts any Unicode digit, not just 0-9. A sign or a decimal point
            // fails.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String center(String str, int size) {
        return center(str, size, " ");
    }

    /**
     * Pads both sides to size, the odd character on the right; a longer string is kept whole.
     */
    public static String center(String str, int size, String padStr) {
        int pads = size - str.length();
        if (pads <= 0) {
            return str;
        }
        // E.g. center("ab", 7) gives "  ab   ": 5 pads, 2 on the left and 3 on the right.
        return repeat(padStr, pads / 2) + str + repeat(padStr, pads - pads / 2);
    }

    /** Pads the right side to size; a longer string is kept whole. */
    public static String rightPad(String str, int size) {
        return str.length() >= size ? str : str + repeat(" ", size - str.length());
    }

    public static String join(Object[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // An empty array gives "", and null elements print as "null".
            sb.append(i == 0 ? "" : separator).append(array[i]);
        }
        return sb.toString();
    }

    private static String repeat(String padStr, int length) {
        StringBuilder sb = new StringBuilder(length);
        while (sb.length() < length) {
            sb.append(padStr);
        }
        // A multi-character padStr is cut to fit, e.g. "-=" to length 3 gives "-=-".
        sb.setLength(length);
        return sb.toString();
    }
}
