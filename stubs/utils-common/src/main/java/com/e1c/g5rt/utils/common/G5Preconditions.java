package com.e1c.g5rt.utils.common;

/** Stand-in: argument checks that throw IllegalArgumentException. */
public final class G5Preconditions {

    private G5Preconditions() {
    }

    public static void checkArgumentNotNull(Object value) {
        checkArgumentNotNull(value, "Argument should not be null.");
    }

    public static void checkArgumentNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkIsNotNullOrEmpty(String text) {
        checkIsNotNullOrEmpty(text, "Argument should not be null or empty.");
    }

    public static void checkIsNotNullOrEmpty(String text, String message) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
