package com.e1c.g5rt.core.debug;

import com.e1c.g5rt.core.lang.QNameInfo;

/** Stand-in: the module a stack frame runs in. */
public interface IModuleInfo {
    String getId();

    QNameInfo getNameInfo();

    byte[] getChecksum();
}
