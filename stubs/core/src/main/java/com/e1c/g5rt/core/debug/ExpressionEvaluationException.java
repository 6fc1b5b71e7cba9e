package com.e1c.g5rt.core.debug;

/** Stand-in: an expression failed while it was evaluated; the cause holds the reason. */
public class ExpressionEvaluationException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public ExpressionEvaluationException(Throwable cause) {
        super(cause);
    }
}
