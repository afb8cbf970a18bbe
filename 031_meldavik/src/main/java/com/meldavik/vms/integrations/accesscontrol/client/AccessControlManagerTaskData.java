package com.meldavik.vms.integrations.accesscontrol.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Per-access-controller item of the access control manager's periodic task manager: the time
 * (epoch ms) at which the next sync with the device is due. A mutable JSON bean, replicated
 * through the cluster.
 */
public class AccessControlManagerTaskData {

    @JsonProperty
    private long nextResyncTime;

    public long getNextResyncTime() {
        return nextResyncTime;
    }

    public void setNextResyncTime(long nextResyncTime) {
        this.nextResyncTime = nextResyncTime;
    }
}
