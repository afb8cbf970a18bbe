package com.meldavik.vms.recorder.api;

import com.meldavik.vms.inject.Cardinality;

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
     * @param earliest optional - oldest time to include. I.e. when attempting recovering after a fresh install
     *                 it is pointless to look further back than when VMS was installed
     */
    void recoverOrphanedFiles(Optional<DateTime> earliest);
}
