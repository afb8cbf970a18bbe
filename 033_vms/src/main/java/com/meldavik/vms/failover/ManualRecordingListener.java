/*
 * Mirrors manual recordings from a cluster key-value store into the ManualRecordingManager. Adds
 * and modifications create a recording from the stored value, and removals delete by key. Both
 * prehandling hooks delete every recording the manager currently lists.
 */
package com.meldavik.vms.failover;

import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.types.ManualRecording;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManualRecordingListener implements ListenerWithPrehandling<ManualRecording> {
    private static final Logger LOG = LoggerFactory.getLogger(ManualRecordingListener.class);

    private ManualRecordingManager manualRecordingManager;

    ManualRecordingListener(ManualRecordingManager manualRecordingManager) {
        this.manualRecordingManager = manualRecordingManager;
    }

    @Override
    public void onAdd(String key, Optional<ManualRecording> value) throws Exception {
        // An absent value is logged and skipped, so no recording is created for that key.
        if (!value.isPresent()) {
            LOG.warn("Manual recording not present for {}", key);
            return;
        }

        ManualRecording monitoredDevice = value.get();

        // Both extra arguments are passed empty, so only the stored recording object is handed
        // over.
        this.manualRecordingManager.newManualRecording(monitoredDevice, Optional.empty(), Optional.empty());
    }

    @Override
    public void onModify(String key, Optional<ManualRecording> newValue) throws Exception {
        // Modify is handled as an add
        onAdd(key, newValue);
    }

    @Override
    public void onRemove(String key, Optional<ManualRecording> oldValue) {
        // The key itself is passed as the recording identifier, and the old value is ignored.
        this.manualRecordingManager.deleteManualRecording(key);
    }

    @Override
    public void preload(KVStore<ManualRecording> store) {
        // Nothing is loaded here; the manager's recordings are only cleared, the same as in
        // preclean.
        preclean(store);
    }

    @Override
    public void preclean(KVStore<ManualRecording> store) {
        manualRecordingManager.getRecordings().map(ManualRecording::getId).forEach(manualRecordingManager::deleteManualRecording);
    }
}
