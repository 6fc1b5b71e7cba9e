package com.e1c.g5rt.core.debug;

/** Stand-in: an exception raised in a BSL process. */
public final class ExceptionInfo {
    private final String message;

    public ExceptionInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
