package com.e1c.g5rt.core.debug;

/** Stand-in: an expression could not be compiled; the cause holds the reason. */
public class ExpressionCompilationException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public ExpressionCompilationException(Throwable cause) {
        super(cause);
    }
}
