package com.meldavik.vms.integrations.accesscontrol.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * An alarm of an access-control system, as its alarm list reports it.
 */
public class ACSAlarm {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Type")
    private ACSAlarmTypeEnum type;

    @JsonProperty("State")
    private ACSAlarmStateEnum state;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ACSAlarmTypeEnum getType() {
        return type;
    }

    public ACSAlarmStateEnum getState() {
        return state;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type).add("state", state)
                .toString();
    }
}
