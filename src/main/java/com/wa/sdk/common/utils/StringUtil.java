package com.wa.sdk.common.utils;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if str is null or has no characters; blanks count as content
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
