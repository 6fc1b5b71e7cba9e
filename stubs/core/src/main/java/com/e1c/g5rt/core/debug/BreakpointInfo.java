package com.e1c.g5rt.core.debug;

/** Stand-in: a breakpoint as answered to the debugger. */
public final class BreakpointInfo {
    private final String debugModuleId;
    private final int lineNumber;
    private final BreakpointState state;
    private final String condition;

    public BreakpointInfo(String debugModuleId, int lineNumber, BreakpointState state, String condition) {
        this.debugModuleId = debugModuleId;
        this.lineNumber = lineNumber;
        this.state = state;
        this.condition = condition;
    }

    public String getDebugModuleId() {
        return debugModuleId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public BreakpointState getState() {
        return state;
    }

    public String getCondition() {
        return condition;
    }
}
