package com.e1c.g5rt.debugger.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the agent's classes their loggers.
 */
public final class AgentLoggerFactory {

    private AgentLoggerFactory() {
    }

    /**
     * Returns the logger named after the calling class.
     */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
