package com.meldavik.vms.recordermanager;

import com.meldavik.vms.cluster.api.KVEntryProcessor;

import java.io.Serializable;
import java.util.Map;

/**
 * Adds a recorder to, or removes it from, the confirmed recorders of one data source entry. Adding
 * creates the entry when the data source has none yet; removing leaves entries without the
 * recorder untouched.
 */
public class RecordersInfoUpdateEntryProcessor implements KVEntryProcessor<DataSourceRecordersInfo, Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String recorderDeviceId;
    private final boolean addRecorderDeviceId;

    public RecordersInfoUpdateEntryProcessor(String recorderDeviceId, boolean addRecorderDeviceId) {
        this.recorderDeviceId = recorderDeviceId;
        this.addRecorderDeviceId = addRecorderDeviceId;
    }

    @Override
    public Void process(Map.Entry<String, DataSourceRecordersInfo> entry) {
        DataSourceRecordersInfo info = entry.getValue();
        if (addRecorderDeviceId) {
            if (info == null) {
                info = new DataSourceRecordersInfo();
            } else if (info.getRecorderDeviceIds().contains(recorderDeviceId)) {
                return null;
            }
            info.addRecorderDeviceId(recorderDeviceId);
            entry.setValue(info);
        } else if (info != null && info.getRecorderDeviceIds().contains(recorderDeviceId)) {
            info.removeRecorderDeviceId(recorderDeviceId);
            entry.setValue(info);
        }
        return null;
    }
}
