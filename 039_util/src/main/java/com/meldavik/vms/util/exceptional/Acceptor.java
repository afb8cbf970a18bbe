package com.meldavik.vms.util.exceptional;

/**
 * used with Suppressor, Acceptor allows to process multiple arguments of the same type, or a super type of the argument in Acceptor
 * without having to write lots of code
 */
public interface Acceptor<T> {

    /**
     * Any exception thrown here is caught and collected by Suppressor rather than propagated
     * straight away.
     */
    void accept(T thing) throws Exception;

}
