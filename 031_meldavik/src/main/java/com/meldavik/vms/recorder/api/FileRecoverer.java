package com.meldavik.vms.recorder.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.FileRecovery;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Optional binding, so recovery may be unavailable on some installs.
 */
@Cardinality(optional = true)
public interface FileRecoverer {
    /**
     * Step through each VxR volume looking for orphaned files. Using each file's header,
     * find its corresponding index file on the local VxS and link it back up.
     *
     * @param since optional - oldest time to include. I.e. when attempting recovering after a fresh install
     *              it is pointless to look further back than when VMS was installed
     * @param until optional - newest time to include
     * @param volume optional - the one volume to search; all volumes when absent
     */
    void recoverOrphanedFiles(Optional<DateTime> since, Optional<DateTime> until, Optional<VolumeInfo> volume);

    /**
     * The state of the latest recovery.
     */
    FileRecovery getStatus();

    /**
     * Stops the recovery in progress.
     */
    void halt();
}
