package com.wa.sdk.common.utils;

/**
 * Argument checks.
 */
public final class Validate {

    private Validate() {
    }

    /**
     * Throws NullPointerException naming the argument when arg is null.
     */
    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
