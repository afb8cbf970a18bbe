package com.meldavik.vms.util.threading;

/**
 * An external command run through RuntimeExecUtil could not be run, or ended with a nonzero exit
 * code; the message then carries the command's output.
 */
public class RuntimeExecException extends Exception {

    private static final long serialVersionUID = 1L;

    public RuntimeExecException(String message) {
        super(message);
    }

    public RuntimeExecException(String message, Throwable cause) {
        super(message, cause);
    }
}
