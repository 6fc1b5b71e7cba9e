package com.e1c.g5rt.core.debug;

/** Stand-in: the states of a breakpoint. */
public enum BreakpointState {
    NEW,
    SET,
    ACTIVE,
    DISABLED,
    BAD_CONDITION
}
