package com.e1c.g5rt.core.lang;

/** Stand-in: a name qualified by its namespace. */
public final class QNameInfo {
    private final String namespace;
    private final String name;

    public QNameInfo(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }
}
