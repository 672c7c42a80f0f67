package com.wx.ble.library.utils.hook.utils;

/**
 * Helper class for validating arguments.
 */
public class Validate {

    /**
     * Verify that this condition is true.
     *
     * @param condition condition to verify
     * @param errMsg error message
     * @param args args for the error message
     * @throws IllegalArgumentException if condition is false
     */
    public static void isTrue(final boolean condition, final String errMsg, final Object... args) {
        if (!condition) {
            // errMsg is a String.format pattern and args fill its placeholders. Formatting only
            // happens when the check fails.
            throw new IllegalArgumentException(String.format(errMsg, args));
        }
    }
}
