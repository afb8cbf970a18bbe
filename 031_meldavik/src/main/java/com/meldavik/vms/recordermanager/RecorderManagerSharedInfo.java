package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * The recorder manager's cluster-wide state, held under one key of a cluster store: the recorders
 * that must be queried for every data source, because it is not yet known which data sources they
 * hold clips for. A mutable JSON bean, replicated through the cluster like RecorderManagerTaskData.
 */
public class RecorderManagerSharedInfo {

    @JsonProperty
    private Set<String> recordersThatMustAlwaysBeQueried = new HashSet<>();

    public Set<String> getRecordersThatMustAlwaysBeQueried() {
        return recordersThatMustAlwaysBeQueried;
    }

    public void addRecorderThatMustAlwaysBeQueried(String recorderDeviceId) {
        recordersThatMustAlwaysBeQueried.add(recorderDeviceId);
    }

    public void removeRecorderThatMustAlwaysBeQueried(String recorderDeviceId) {
        recordersThatMustAlwaysBeQueried.remove(recorderDeviceId);
    }
}
