package com.e1c.g5rt.core.debug;

import com.e1c.g5rt.core.lang.LangAlias;

import java.util.Collection;
import java.util.List;

/** Stand-in: a BSL process as its debugger drives it. Frame 0 is the top of the stack. */
public interface IProcessUnderDebug {
    void beginDebug(IDebugger debugger);

    void endDebug();

    void setLangAlias(LangAlias langAlias);

    /** Returns false when the module has no such line. */
    boolean setBreakpoint(String moduleId, int lineNumber);

    void clearBreakpoints(String moduleId);

    boolean isStopped();

    void stop();

    void resume();

    void stepIn();

    void stepOver();

    void stepOut();

    List<? extends IDebugStackFrame> getFrames();

    Object evaluate(String expression, int frameId) throws ProcessException;

    IStackObjectInfo getPresentation(String expression, Object value, int frameId);

    Collection<IStackObjectInfo> getStackObjectInfo(int variableId, VariableInfoFilter filter, int start, int count);

    /** Returns null when there is no such variable or element. */
    IStackObjectInfo setValue(int frameId, int parentVariableId, String variableName, boolean isIndex, String value)
            throws ProcessException;
}
