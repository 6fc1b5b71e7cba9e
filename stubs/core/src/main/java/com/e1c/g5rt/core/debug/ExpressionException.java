package com.e1c.g5rt.core.debug;

/** Stand-in: an expression could not be run; the cause holds the reason. */
public class ExpressionException extends ProcessException {
    private static final long serialVersionUID = 1L;

    public ExpressionException(Throwable cause) {
        super(cause);
    }
}
