package com.e1c.g5rt.core.debug;

import com.e1c.g5rt.core.lang.QNameInfo;

/** Stand-in: a variable or value as presented to the debugger. */
public interface IStackObjectInfo {
    QNameInfo getNameInfo();

    int getEvaluationIndex();

    String getValue();

    String getType();

    /** The id under which the value's children are listed; 0 when it has none. */
    int getVariableId();

    int getNumberOfNamedFields();

    int getNumberOfIndexedElements();
}
