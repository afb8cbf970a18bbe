package com.meldavik.vms.vmsActions.api;

/**
 * Thrown by an {@link ActionsHelper} call that could not be carried out; the script sees it and
 * may go on or fail.
 */
public class IncompleteActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompleteActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
