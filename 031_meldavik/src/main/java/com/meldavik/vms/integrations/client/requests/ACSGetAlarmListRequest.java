package com.meldavik.vms.integrations.client.requests;

/**
 * Asks an access-control system for one page of its alarms.
 */
public class ACSGetAlarmListRequest extends IntegrationRequest {

    public ACSGetAlarmListRequest(String request, Command command) {
        super(request, command);
    }
}
