package com.meldavik.vms.elevate;

import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;

/**
 * Changes the stored status of this system's remote connection as remote events arrive.
 */
public interface ConnectionStateMutator {

    void markApproved();

    void markRemotelyDisabled();

    void markRemotelyEnabled();

    void markFailed(ConnectionStatusReasonEnum failureReason);
}
