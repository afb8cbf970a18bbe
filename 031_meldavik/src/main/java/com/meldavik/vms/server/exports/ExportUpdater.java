/*
 * Persists status changes and progress for a single export and reports the outcome as an event.
 * `update` builds a list of field changes, applies them to the in-memory export and the database,
 * then either re-queues the id or emits a success or failure event. A PENDING update counts as a
 * retry, and after enough failures it becomes FAILED. Both methods throw if the row no longer
 * exists.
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
     * Once the stored failure count reaches this value, a retry request becomes FAILED.
     */
    private static final Integer MAX_RETRIES = 10;

    private ExportInfo export;
    private DataStore dataStore;
    private EventConsumer eventReporting;
    private FifoStore<String> pendingExports;

    public ExportUpdater(ExportInfo export, FifoStore<String> pendingExports, DataStore dataStore, EventConsumer eventReporting) {
        this.export = export;
        this.pendingExports = pendingExports;
        this.dataStore = dataStore;
        this.eventReporting = eventReporting;
    }

    /**
     * Update export with status, reason, and event reporting.
     * @param status New status
     * @param reason New reason
     */
    public void update(ExportStatusEnum status, ExportStatusReasonEnum reason) {
        LOG.info("Export {} is now {} {}",
                export.getName().orElse(export.getId()),
                status,
                reason == null ? "" : reason);

        // Success resets the failure count to 0; any other status keeps the count already on the
        // export.
        int failures = (status == ExportStatusEnum.SUCCESSFUL) ? 0 : export.getFailures();
        List<ActionOperation<? extends ExportInfo>> updates = Lists.newArrayList(ExportInfo.Field.REASON.set(reason));
        // PENDING means retry: the core device is cleared so any member can claim the export. For
        // example, failures 3 becomes 4 and stays PENDING, while failures 10 becomes FAILED with
        // the count left at 10.
        if (status == ExportStatusEnum.PENDING) {
            updates.add(ExportInfo.Field.CORE_DEVICE.set(null));
            // increment failures, and if enough failures, set status to failed
            if (failures >= MAX_RETRIES) {
                status = ExportStatusEnum.FAILED;
                LOG.info("Exceed retries for pending export {}, setting to failed", export.getName().orElse(export.getId()));
            } else {
                ++failures;
                LOG.info("Retrying export {} which has failed {} times", export.getName().orElse(export.getId()), failures);
            }
        }
        updates.add(ExportInfo.Field.STATUS.set(status));
        updates.add(ExportInfo.Field.FAILURES.set(failures));
        // The in-memory object is updated before the write so that it matches the row after a
        // successful update.
        export.setStatus(status).setReason(reason).setFailures(failures);

        boolean success = dataStore.update(ExportInfo.class, export.identity(), updates);
        // Throws `IllegalStateException` when no row matched the export's identity.
        Preconditions.checkState(success, "Export has been deleted");

        SerenityEvent.Builder builder = SerenityEvent.builder()
                                       .addProperties(EventPropertyKey.EXPORT_ID, export.getId());
        if (export.getName().isPresent()) {
            builder.addProperties(EventPropertyKey.EXPORT_NAME, export.getName().get());
        }

        InternalSituationTypeEnum situation = null;
        // Switches on the possibly changed status. PENDING re-queues and returns without an event,
        // and any other status, such as EXPORTING, reports nothing.
        switch (status) {
            case FAILED:
                situation = InternalSituationTypeEnum.SYSTEM_EXPORT_FAILURE;
                break;
            case SUCCESSFUL:
                situation = InternalSituationTypeEnum.SYSTEM_EXPORT_SUCCESS;
                break;
            case PENDING:
                // re-enqueue
                pendingExports.push(export.getId());
                return;
        }

        if (situation != null) {
            // report events
            eventReporting.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                    builder.situation(situation)
                           .build());
        }
    }

    /**
     * Update the progress of an export
     * @param percent percentage completed
     * @param remaining remaining time in seconds
     */
    public void updateProgress(double percent, int remaining) {
        // Progress is written only to the database; the in-memory export is not changed.
        boolean success = dataStore.update(ExportInfo.class, export.identity(),
                ExportInfo.Field.PERCENT_COMPLETE.set(percent),
                ExportInfo.Field.REMAINING.set(remaining));

        Preconditions.checkState(success, "Export has been deleted");
    }
}
