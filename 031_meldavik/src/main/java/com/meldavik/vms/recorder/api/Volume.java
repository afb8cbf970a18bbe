package com.meldavik.vms.recorder.api;

import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

/**
 * A recording volume that the recorder watches: its state is read through {@link #getSnapshot()},
 * which is replaced each time the volume is probed.
 */
public interface Volume {

    /**
     * The latest state of the volume.
     */
    VolumeSnapshot getSnapshot();

    /**
     * Hands the volume its latest configuration and whether the volumes have an archive group;
     * they apply from the next probe.
     */
    void refresh(VolumeInfo newInfo, boolean hasArchive);

    /**
     * Asks for the volume to be probed again soon, e.g. after files were written or deleted.
     */
    void invalidate();

    /**
     * Adds the volume's row to the volume diagnostics table.
     */
    void printDiagnosticOutput(OutputTable table);
}
