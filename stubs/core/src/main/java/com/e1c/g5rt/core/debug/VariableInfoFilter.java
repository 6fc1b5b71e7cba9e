package com.e1c.g5rt.core.debug;

/** Stand-in: which children of a value are listed. */
public enum VariableInfoFilter {
    NONE,
    INDEXED,
    NAMED
}
