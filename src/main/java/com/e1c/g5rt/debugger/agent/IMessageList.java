/*
 * Supplies fixed English error texts through default methods, so one shared instance gives them
 * all. Only the evaluation-parameter text is built from its arguments.
 */
package com.e1c.g5rt.debugger.agent;

/**
 * The texts of the agent's failed replies.
 */
interface IMessageList {

    /**
     * An anonymous class that overrides nothing, so each text comes from its default method.
     */
    IMessageList Messages = new IMessageList() {
    };

    default String bad_condition_for_evaluation() {
        return "Expressions can be evaluated only while the process is stopped."; //$NON-NLS-1$
    }

    default String bad_params_for_evaluation(String expression, int frameId) {
        // For example, expression " " and frame 0 give: Cannot evaluate expression " " in frame 0.
        return String.format("Cannot evaluate expression \"%s\" in frame %d.", expression, frameId); //$NON-NLS-1$
    }

    default String bad_condition_for_getVariableInfo() {
        return "Variables can be read only while the process is stopped."; //$NON-NLS-1$
    }

    default String bad_condition_for_execution() {
        return "Values can be set only while the process is stopped."; //$NON-NLS-1$
    }

    default String unexpected_error() {
        return "Unexpected error."; //$NON-NLS-1$
    }
}
