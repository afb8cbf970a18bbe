package com.meldavik.vms.server.exports;

import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Moves exports that are associated with nodes which are not currently part of the cluster back to PENDING state.
 *
 * When it becomes leader it adds a member store listener. If a member leaves, it scans the DB and
 * reschedules any exports that were being exported on nodes no longer online.
 *
 */
public class FailedExportNodeCheckerTask implements RunnableWithCatch, Listener<String>, LeaderAware {

    private MemberPropertyStore<String> memberStore;
    private DataStore dataStore;
    private FifoStore<String> pendingExports;

    private Resource listenerReg = Resource.NO_OP;

    public FailedExportNodeCheckerTask(DataStore dataStore, MemberPropertyStore<String> clusterDeviceIdsStore, FifoStore<String> pendingExports) {
        this.pendingExports = pendingExports;
        this.dataStore = Preconditions.checkNotNull(dataStore);
        this.memberStore = Preconditions.checkNotNull(clusterDeviceIdsStore);
    }

    @Override
    public void runWithCatch() {
        // Online node ids are read once, before the transaction, so a node that joins during the
        // scan is still treated as offline.
        Set<String> onlineCoreIds = memberStore.getValues().collect(Collectors.toSet());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            // Only exports still EXPORTING on a node not in the online set are requeued; finished
            // exports stay as they are.
            dataStore.readAll(ExportInfo.class, Query.and(
                ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.EXPORTING),
                ExportInfo.Field.CORE_DEVICE.join(DeviceInfo.Field.ID.isNotIn(onlineCoreIds))))
                     .forEach(export -> {
                         // Clears the node so that a later check does not match this export again.
                         export.setStatus(ExportStatusEnum.PENDING).setCoreDevice(null);
                         // The push happens before the commit, so a failed commit can leave an id
                         // queued while its row is still EXPORTING.
                         pendingExports.push(export.getId());
                     });

            tx.commit();
        }
    }

    @Override
    public void onRemove(String key, Optional<String> value) {
        // Any member leaving triggers a full rescan; the removed key and value are not used.
        run();
    }

    @Override
    public void onBecomingLeader() {
        // Only the leader listens, which keeps the rescan on a single node.
        listenerReg = memberStore.addEntryListener(this);
    }

    @Override
    public void onLosingLeader() {
        // Closing the registration after leadership is lost stops this node from rescanning.
        listenerReg.close();
    }
}
