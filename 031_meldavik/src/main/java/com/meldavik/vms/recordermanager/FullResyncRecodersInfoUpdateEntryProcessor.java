package com.meldavik.vms.recordermanager;

import com.meldavik.vms.cluster.api.KVEntryProcessor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Run over every data source entry after a full clips resync with one recorder: the recorder is
 * listed for exactly the data sources it reported, added where missing and removed elsewhere.
 */
public class FullResyncRecodersInfoUpdateEntryProcessor
        implements KVEntryProcessor<DataSourceRecordersInfo, Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String recorderDeviceId;
    private final Set<String> dataSourceIdsForRecorder;

    public FullResyncRecodersInfoUpdateEntryProcessor(String recorderDeviceId, Set<String> dataSourceIdsForRecorder) {
        this.recorderDeviceId = recorderDeviceId;
        this.dataSourceIdsForRecorder = new HashSet<>(dataSourceIdsForRecorder);
    }

    @Override
    public Void process(Map.Entry<String, DataSourceRecordersInfo> entry) {
        DataSourceRecordersInfo info = entry.getValue();
        boolean hasClips = dataSourceIdsForRecorder.contains(entry.getKey());
        if (info == null) {
            if (hasClips) {
                info = new DataSourceRecordersInfo();
                info.addRecorderDeviceId(recorderDeviceId);
                entry.setValue(info);
            }
            return null;
        }
        boolean listed = info.getRecorderDeviceIds().contains(recorderDeviceId);
        if (hasClips && !listed) {
            info.addRecorderDeviceId(recorderDeviceId);
            entry.setValue(info);
        } else if (!hasClips && listed) {
            info.removeRecorderDeviceId(recorderDeviceId);
            entry.setValue(info);
        }
        return null;
    }
}
