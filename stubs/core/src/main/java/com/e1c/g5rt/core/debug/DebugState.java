package com.e1c.g5rt.core.debug;

/** Stand-in: the debug state a remote caller reports; only the one the agent reads. */
public enum DebugState {
    STEPPING_IN
}
