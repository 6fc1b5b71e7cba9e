package com.e1c.g5rt.core.debug;

/** Stand-in: the process that called this one, if any, and its debug state. */
public interface IRemoteCallerInfo {
    IRemoteCallerInfo NO_CALLER = new IRemoteCallerInfo() {
        @Override
        public String id() {
            return "";
        }

        @Override
        public String debugState() {
            return "";
        }
    };

    String id();

    String debugState();
}
