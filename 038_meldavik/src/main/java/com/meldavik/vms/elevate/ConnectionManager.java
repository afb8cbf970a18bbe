package com.meldavik.vms.elevate;

import com.meldavik.vms.serenity.types.Organization;
import com.meldavik.vms.serenity.types.VxConnection;

/**
 * Requests, resyncs and removes this system's connection to the remote service.
 */
public interface ConnectionManager extends ConnectionStateMutator {

    VxConnection requestConnection();

    void disconnect();

    void updateConnectionStatus();

    Organization getConnectedOrganization() throws Exception;
}
