package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;

/**
 * Per-recorder item of the recorder manager's periodic task manager: the kind of recorder and
 * the times (epoch ms) at which the next syncs with it are due. A mutable JSON bean, replicated
 * through the cluster like the toolbox's RecorderData.
 */
public class RecorderManagerTaskData {

    @JsonProperty
    private DataStorageTypeEnum recorderType;

    @JsonProperty
    private long nextConfigSyncTime;

    @JsonProperty
    private long nextClipsResyncTime;

    @JsonProperty
    private long nextFullClipsResyncTime;

    @JsonProperty
    private long nextVxsSyncScheduleTime;

    public DataStorageTypeEnum getRecorderType() {
        return recorderType;
    }

    public void setRecorderType(DataStorageTypeEnum recorderType) {
        this.recorderType = recorderType;
    }

    public long getNextConfigSyncTime() {
        return nextConfigSyncTime;
    }

    public void setNextConfigSyncTime(long nextConfigSyncTime) {
        this.nextConfigSyncTime = nextConfigSyncTime;
    }

    public long getNextClipsResyncTime() {
        return nextClipsResyncTime;
    }

    public void setNextClipsResyncTime(long nextClipsResyncTime) {
        this.nextClipsResyncTime = nextClipsResyncTime;
    }

    public long getNextFullClipsResyncTime() {
        return nextFullClipsResyncTime;
    }

    public void setNextFullClipsResyncTime(long nextFullClipsResyncTime) {
        this.nextFullClipsResyncTime = nextFullClipsResyncTime;
    }

    public long getNextVxsSyncScheduleTime() {
        return nextVxsSyncScheduleTime;
    }

    public void setNextVxsSyncScheduleTime(long nextVxsSyncScheduleTime) {
        this.nextVxsSyncScheduleTime = nextVxsSyncScheduleTime;
    }
}
