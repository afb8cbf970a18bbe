/*
 * Runs orphaned-file recovery through a Phoenix instance and keeps at most one instance in
 * progress at a time. recoverOrphanedFiles swaps a new instance into the shared reference,
 * getStatus reports from the instance held or IDLE when none is held, and halt clears the
 * reference and halts the held instance.
 */
package com.meldavik.vms.framestore.recovery;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.serenity.types.FileRecovery;
import com.meldavik.vms.serenity.types.FileRecoveryStatusEnum;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FileRecovererImpl implements FileRecoverer {

    private static final Logger LOG = LoggerFactory.getLogger(FileRecovererImpl.class);

    /**
     * Null until the first run and again after halt; a finished run stays held, so getStatus keeps
     * returning its final status.
     */
    private AtomicReference<Phoenix> recoveryInProgress = new AtomicReference<>();

    private DataStore dataStore;

    @Inject
    public FileRecovererImpl(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void recoverOrphanedFiles(Optional<DateTime> since, Optional<DateTime> until, Optional<VolumeInfo> volumeOpt) {
        Phoenix current = recoveryInProgress.get();
        // A held run whose status is no longer IN_PROGRESS may be replaced by a new one.
        if ((current != null) && (current.getStatus().getStatus().get() == FileRecoveryStatusEnum.IN_PROGRESS)) {
            LOG.info("File recovery still in progress {}", getStatus());
            throw new IllegalStateException("File recovery still in progress");
        }

        Phoenix phoenix = new Phoenix(dataStore);
        // Compares against the value read above, so if halt or another caller changed the
        // reference in between, checkState throws instead of starting a second run.
        Preconditions.checkState(recoveryInProgress.compareAndSet(current, phoenix), "File recovery now in progress");

        phoenix.recoverOrphanedFiles(since, until, volumeOpt);
    }

    @Override
    public FileRecovery getStatus() {
        Phoenix opInProgress = recoveryInProgress.get();
        if (opInProgress == null) {
            return FileRecovery.builder().status(FileRecoveryStatusEnum.IDLE).build();
        }

        return opInProgress.getStatus();
    }

    @Override
    public void halt() {
        Phoenix opInProgress = recoveryInProgress.getAndSet(null);

        if (opInProgress != null) {
            opInProgress.halt();
        }
    }


}
