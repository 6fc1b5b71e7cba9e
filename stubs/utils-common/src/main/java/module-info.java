/** Stand-in for the maker's common utilities: only what the agent uses. */
module com.e1c.g5rt.utils.common {
    exports com.e1c.g5rt.utils.common;
}
