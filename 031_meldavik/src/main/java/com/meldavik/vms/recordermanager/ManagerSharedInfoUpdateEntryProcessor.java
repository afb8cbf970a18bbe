package com.meldavik.vms.recordermanager;

import com.meldavik.vms.cluster.api.KVEntryProcessor;

import java.io.Serializable;
import java.util.Map;

/**
 * Adds a recorder to, or removes it from, the always-queried recorders of the shared info entry.
 */
public class ManagerSharedInfoUpdateEntryProcessor implements KVEntryProcessor<RecorderManagerSharedInfo, Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String recorderDeviceId;
    private final boolean addRecorderDeviceId;

    public ManagerSharedInfoUpdateEntryProcessor(String recorderDeviceId, boolean addRecorderDeviceId) {
        this.recorderDeviceId = recorderDeviceId;
        this.addRecorderDeviceId = addRecorderDeviceId;
    }

    @Override
    public Void process(Map.Entry<String, RecorderManagerSharedInfo> entry) {
        RecorderManagerSharedInfo sharedInfo = entry.getValue();
        if (sharedInfo == null) {
            if (!addRecorderDeviceId) {
                return null;
            }
            sharedInfo = new RecorderManagerSharedInfo();
        }
        if (addRecorderDeviceId) {
            sharedInfo.addRecorderThatMustAlwaysBeQueried(recorderDeviceId);
        } else {
            sharedInfo.removeRecorderThatMustAlwaysBeQueried(recorderDeviceId);
        }
        entry.setValue(sharedInfo);
        return null;
    }
}
