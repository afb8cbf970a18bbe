package com.meldavik.vms.integrations.client.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.integrations.accesscontrol.types.AccessPoint;

/**
 * The command that sets an access point to the status (and restore time) the access point
 * carries.
 */
public class SetAccessPointCommand extends Command {

    @JsonProperty("AccessPoint")
    private final AccessPoint accessPoint;

    public SetAccessPointCommand(AccessPoint accessPoint, String filter, String name, int page) {
        super(filter, name, page);
        this.accessPoint = accessPoint;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }
}
