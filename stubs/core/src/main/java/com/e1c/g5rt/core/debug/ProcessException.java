package com.e1c.g5rt.core.debug;

/** Stand-in: a failure of a BSL process, carrying the message of its cause. */
public class ProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
