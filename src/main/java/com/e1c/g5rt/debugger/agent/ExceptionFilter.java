package com.e1c.g5rt.debugger.agent;

import java.util.Objects;

/**
 * A filter of the exceptions that stop the process: every raised one, or only the unhandled ones,
 * whose message contains the filter's text (an empty text matches all).
 */
final class ExceptionFilter {
    private final boolean unhandledOnly;
    private final String message;

    private ExceptionFilter(boolean unhandledOnly, String message) {
        this.unhandledOnly = unhandledOnly;
        this.message = message;
    }

    static ExceptionFilter unhandled(String message) {
        return new ExceptionFilter(true, message);
    }

    static ExceptionFilter raised(String message) {
        return new ExceptionFilter(false, message);
    }

    String getMessage() {
        return message;
    }

    boolean isUnhandledOnly() {
        return unhandledOnly;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExceptionFilter filter && unhandledOnly == filter.unhandledOnly
                && message.equals(filter.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unhandledOnly, message);
    }
}
