/*
 * Records the outcome of an export attempt. update writes the reason, status and failure count to
 * the data store and mirrors them on the held ExportInfo. It then puts a PENDING export back on
 * the FIFO queue, or publishes an internal event for FAILED and SUCCESSFUL. updateProgress writes
 * only the progress fields. Both methods throw IllegalStateException when the store reports that
 * the record could not be updated.
 */
package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.expressions.ActionOperation;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportUpdater {
    private static final Logger LOG = LoggerFactory.getLogger(ExportUpdater.class);
    /**
     * A PENDING update arriving when the failure count is already at this limit turns into FAILED
     * instead of another retry.
     */
    private static final Integer MAX_RETRIES = 10;
    private ExportInfo export;
    private DataStore dataStore;
    private EventConsumer eventReporting;
    private FifoStore<String> pendingExports;

    public ExportUpdater(ExportInfo export,
            FifoStore<String> pendingExports,
            DataStore dataStore,
            EventConsumer eventReporting) {
        this.export = export;
        this.pendingExports = pendingExports;
        this.dataStore = dataStore;
        this.eventReporting = eventReporting;
    }

    public void update(ExportStatusEnum status, ExportStatusReasonEnum reason) {
        LOG.info("Export {} is now {} {}", export.getName().orElse(export.getId()),
                status, (reason == null) ? "" : reason);
        // SUCCESSFUL resets the count to 0, while every other status carries over the stored
        // count. For example, with 3 prior failures, update(PENDING) stores 4; with 10 prior
        // failures, the status becomes FAILED and the count stays 10.
        int failures = (status == ExportStatusEnum.SUCCESSFUL ? 0 : export.getFailures());
        // The reason is always written, so passing null clears any earlier reason.
        List<ActionOperation<? extends ExportInfo>> updates = Lists.newArrayList(
                ExportInfo.Field.REASON.set(reason)
                );
        
        if (status == ExportStatusEnum.PENDING) {
            // A PENDING export has its CORE_DEVICE field set to null in the store.
            updates.add(ExportInfo.Field.CORE_DEVICE.set(null));
            if (failures >= MAX_RETRIES) {
                status = ExportStatusEnum.FAILED;
                LOG.info("Exceed retries for pending export {}, setting to failed", export.getName().orElse(export.getId()));
                // These credentials are cleared on the in-memory export only; the updates list
                // carries no credential fields.
                if (export.isAlternateLocation() && export.getPathUsername().isPresent()) {
                    export.setPathUsername(null).setPathPassword(null);
                }
            } else {
                failures++;
                LOG.info("Retrying export {} which has failed {} times", export.getName().orElse(export.getId()), failures);
            }
        }
        
        // Added after the PENDING branch so the stored status is the final one, which may have
        // become FAILED.
        updates.add(ExportInfo.Field.STATUS.set(status));
        updates.add(ExportInfo.Field.FAILURES.set(failures));
        export.setStatus(status).setReason(reason).setFailures(failures);
        // Nothing is queued or published after a failed update, because checkState throws first.
        boolean success = dataStore.update(ExportInfo.class, export.identity(), updates);
        Preconditions.checkState(success, "Export has been deleted");
        
        SerenityEvent.Builder builder = SerenityEvent.builder()
                .addProperties(EventPropertyKey.EXPORT_ID, export.getId());
        
        if (export.getName().isPresent()) {
            builder.addProperties(EventPropertyKey.EXPORT_NAME, export.getName().get());
        }
        
        final InternalSituationTypeEnum situation;
        // The switch uses the possibly rewritten status. PENDING re-queues the export id and
        // returns without an event, and any status other than FAILED, SUCCESSFUL or PENDING
        // returns silently.
        switch (status) {
            case FAILED: 
                situation = InternalSituationTypeEnum.SYSTEM_EXPORT_FAILURE;
                break;
            case SUCCESSFUL:
                situation = InternalSituationTypeEnum.SYSTEM_EXPORT_SUCCESS;
                break;
            case PENDING:
                pendingExports.push(export.getId());
                return;
            default:
                return;
        }
        
        eventReporting.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                builder.situation(situation).build());
    }


    public void updateProgress(double percent, int secondsRemaining) {
        // Writes only the two progress fields; the held ExportInfo object is left unchanged.
        boolean success = dataStore.update(ExportInfo.class, export.identity(),
                ExportInfo.Field.PERCENT_COMPLETE.set(percent),
                ExportInfo.Field.REMAINING.set(secondsRemaining));
        Preconditions.checkState(success, "Export has been deleted");
    }
}
