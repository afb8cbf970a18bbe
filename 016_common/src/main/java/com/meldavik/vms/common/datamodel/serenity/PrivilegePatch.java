/*
 * Carries the two privilege fields a client may change, priority and restricted, as plain nullable
 * values read from JSON; unlike Privilege it has no id, permission or links and wraps nothing in
 * Optional.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SpecVersion(SpecVersionEnum.v3_0_12)
public class PrivilegePatch {

    @JsonProperty("priority")
    private final Integer priority;

    @JsonProperty("restricted")
    private final Boolean restricted;

    @JsonCreator
    public PrivilegePatch(@JsonProperty("priority")Integer priority,
                          @JsonProperty("restricted")Boolean restricted){
        this.priority = priority;
        this.restricted = restricted;
    }

    @JsonProperty("priority")
    public Integer getPriority(){return priority;}

    @JsonProperty("restricted")
    public Boolean getRestricted(){return restricted;}
}
