/*
 * Runs orphaned-file recovery while allowing only one unfinished recovery per instance. The
 * current Phoenix is held in an atomic reference, replaced only when there is none or its status
 * is no longer INPROGRESS, read for status, and cleared by halt.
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
    private AtomicReference<Phoenix> recoveryInProgress = new AtomicReference<>();
    private DataStore dataStore;

    @Inject
    public FileRecovererImpl(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void recoverOrphanedFiles(Optional<DateTime> since, Optional<DateTime> until, Optional<VolumeInfo> volumeOpt) {
        Phoenix current = recoveryInProgress.get();
        // A finished Phoenix stays in place, so its final status stays readable until the next run
        // replaces it.
        if (current != null && current.getStatus().getStatus().get() == FileRecoveryStatusEnum.INPROGRESS) {
            LOG.info("File recovery still in progress {}", getStatus());
            throw new IllegalStateException("File recovery still in progress");
        }
        Phoenix phoenix = new Phoenix(dataStore);
        // compareAndSet against the instance just read settles a race between two callers that
        // both passed the check; the loser gets an IllegalStateException.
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
        // Clearing first makes getStatus report IDLE as soon as halt begins, even while the old
        // run is still stopping.
        Phoenix opInProgress = recoveryInProgress.getAndSet(null);
        if (opInProgress != null) {
            opInProgress.halt();
        }
    }
}
