package com.meldavik.vms.auth.api;

/**
 * The answer to a {@link PermitRequest}: whether it is permitted, and the priority of the
 * privilege that permits it (lower wins; {@link Integer#MAX_VALUE} when none does).
 */
public class PermitResponse {

    private final boolean permitted;
    private final int priority;

    public PermitResponse(boolean permitted, int priority) {
        this.permitted = permitted;
        this.priority = priority;
    }

    public boolean isPermitted() {
        return permitted;
    }

    public int getPriority() {
        return priority;
    }
}
