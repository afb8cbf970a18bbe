package com.meldavik.vms.integrations.client.requests;

/**
 * Asks an access-control system for one page of its access points.
 */
public class ACSGetAccessPointListRequest extends IntegrationRequest {

    public ACSGetAccessPointListRequest(String request, Command command) {
        super(request, command);
    }
}
