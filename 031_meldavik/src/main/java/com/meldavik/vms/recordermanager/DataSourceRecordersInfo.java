package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * Per data source entry of the recorder manager's cluster store: the recorders confirmed to hold
 * clips of the data source, so that clip queries go to them directly. A mutable JSON bean.
 */
public class DataSourceRecordersInfo {

    @JsonProperty
    private Set<String> recorderDeviceIds = new HashSet<>();

    public Set<String> getRecorderDeviceIds() {
        return recorderDeviceIds;
    }

    public void addRecorderDeviceId(String recorderDeviceId) {
        recorderDeviceIds.add(recorderDeviceId);
    }

    public void removeRecorderDeviceId(String recorderDeviceId) {
        recorderDeviceIds.remove(recorderDeviceId);
    }
}
