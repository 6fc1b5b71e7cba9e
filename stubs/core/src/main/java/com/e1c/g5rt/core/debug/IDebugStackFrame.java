package com.e1c.g5rt.core.debug;

import com.e1c.g5rt.core.lang.QNameInfo;

import java.util.List;

/** Stand-in: a frame of a BSL process's call stack. */
public interface IDebugStackFrame {
    IModuleInfo getModuleInfo();

    QNameInfo getMethodNameInfo();

    int getLineNumber();

    List<? extends IStackObjectInfo> getLocalVariables();

    boolean exceptionCanBeCaught(ExceptionInfo exception);
}
