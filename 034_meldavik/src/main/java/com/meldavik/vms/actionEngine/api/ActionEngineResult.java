package com.meldavik.vms.actionEngine.api;

import java.util.Optional;

/**
 * Outcome of one action execution: success stays false and exception empty until set.
 */
public class ActionEngineResult {
    private boolean success;
    private Exception exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "ActionEngineResult [success=" + success + ", exception=" + exception + "]";
    }
}
