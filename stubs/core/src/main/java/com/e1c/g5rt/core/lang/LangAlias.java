package com.e1c.g5rt.core.lang;

/** Stand-in: the language in which a process presents names and values. */
public enum LangAlias {
    English,
    Russian
}
