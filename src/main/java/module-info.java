/**
 * Declares the debug agent module and its dependencies. Only the agent package is exported, so the
 * internal mailbox package stays inaccessible to other modules.
 */
module com.e1c.g5rt.debugger.agent {
    requires io.netty.common;
    requires io.netty.transport;
    requires com.google.protobuf;
    requires org.slf4j;
    requires org.json;
    requires transitive com.e1c.annotations;
    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.core;
    requires com.e1c.g5rt.debugger.core;
    requires com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.debugger.agent;
}
