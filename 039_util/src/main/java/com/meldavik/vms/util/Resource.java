package com.meldavik.vms.util;

/**
 * Something held open until closed, used with try-with-resources: a database block, a paused
 * timer, a registration. Unlike AutoCloseable, closing throws no checked exception, so it can be
 * written as a lambda that undoes what was done.
 */
@FunctionalInterface
public interface Resource extends AutoCloseable {

    /**
     * A resource with nothing to release, for the paths where nothing was opened.
     */
    Resource NO_OP = () -> {
    };

    @Override
    void close();
}
