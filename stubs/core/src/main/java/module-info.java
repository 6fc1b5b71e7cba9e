/** Stand-in for the maker's runtime core: the debug contract between a BSL process and its debugger. */
module com.e1c.g5rt.core {
    exports com.e1c.g5rt.core.debug;
    exports com.e1c.g5rt.core.lang;
}
