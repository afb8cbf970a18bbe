package com.meldavik.vms.shell.api;

/**
 * The variables of one console session, kept across its commands and sub shells. A command gets
 * them by taking a parameter of this type.
 */
public interface Environment {
    /**
     * The value stored under the key, or null.
     */
    Object get(String key);

    void set(String key, Object value);
}
