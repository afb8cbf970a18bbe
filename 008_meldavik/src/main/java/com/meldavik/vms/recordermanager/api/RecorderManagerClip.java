package com.meldavik.vms.recordermanager.api;

import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.List;

/**
 * The clips one recorder returned for a data source, with the data storage of that recorder.
 */
public class RecorderManagerClip {

    private final DataStorageInfo dataStorageInfo;
    private final List<Clip> clips;

    public RecorderManagerClip(DataStorageInfo dataStorageInfo, List<Clip> clips) {
        this.dataStorageInfo = dataStorageInfo;
        this.clips = clips;
    }

    public DataStorageInfo getDataStorageInfo() {
        return dataStorageInfo;
    }

    public List<Clip> getClips() {
        return clips;
    }
}
