/** Stand-in for the maker's debugger core: the protocol between debug server and agents. */
module com.e1c.g5rt.debugger.core {
    requires transitive com.google.protobuf;

    exports com.e1c.g5rt.debugger.core;
}
