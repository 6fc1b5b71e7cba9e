package com.e1c.g5rt.core.debug;

/** Stand-in: what a BSL process tells its debugger as it runs, on its own thread. */
public interface IDebugger {
    void notifyProcessStarted(IRemoteCallerInfo remoteCaller);

    void notifyMethodInvoked(String moduleName, String methodName);

    /** Called before each line is run. */
    void notifyCommandExecuting();

    void notifyBreakpointHit();

    void notifyStepFinished();

    void notifyExceptionRaised(ExceptionInfo exception);

    void notifyProcessExited();
}
