package com.meldavik.vms.integrations.client.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.integrations.accesscontrol.types.AccessPoint;

/**
 * Asks an access-control system to set the condition (locked or unlocked) of one access point.
 */
public class ACSSetAccessPointConditionRequest extends IntegrationRequest {

    @JsonProperty("AccessPoint")
    private final AccessPoint accessPoint;

    public ACSSetAccessPointConditionRequest(AccessPoint accessPoint, String request, Command command) {
        super(request, command);
        this.accessPoint = accessPoint;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }
}
