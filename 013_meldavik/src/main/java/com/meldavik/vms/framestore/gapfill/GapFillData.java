/*
 * Package-private, immutable request for one download: the gap record, the time window to fetch,
 * an optional cutoff and a last-attempt flag. GapFillDownloaderTask reads the fields directly.
 */
package com.meldavik.vms.framestore.gapfill;

import com.meldavik.vms.vxs.db.types.GapInfo;

import java.util.Optional;

import org.joda.time.DateTime;

class GapFillData {
    final GapInfo gap;
    final DateTime downloadStartTime;
    final DateTime downloadEndTime;
    /**
     * Empty means no cutoff. A present value limits evaluation to the time before it and, after
     * successful communication, splits the gap there.
     */
    final Optional<DateTime> cutoffEndTime;
    /**
     * Makes the attempt final only when the device also reported successful communication.
     */
    final boolean lastAttemptIfSuccessfulCommunication;

    GapFillData(GapInfo gap,
                DateTime downloadStartTime,
                DateTime downloadEndTime,
                Optional<DateTime> cutoffEndTime,
                boolean lastAttemptIfSuccessfulCommunication) {
        this.gap = gap;
        this.downloadStartTime = downloadStartTime;
        this.downloadEndTime = downloadEndTime;
        this.cutoffEndTime = cutoffEndTime;
        this.lastAttemptIfSuccessfulCommunication = lastAttemptIfSuccessfulCommunication;
    }
}
