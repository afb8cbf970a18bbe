/*
 * Returns exports to the pending queue when the cluster member that was exporting them is no
 * longer online. runWithCatch collects the device ids currently held in the member store and, in
 * one read-write transaction, finds every EXPORTING export whose core device is not among them.
 * Each one is set back to PENDING, loses its core device and has its id pushed onto the shared
 * FIFO so another node can pick it up. The scan runs whenever a member entry is removed, but only
 * while this node is leader: leadership registers the entry listener and losing it closes that
 * registration.
 */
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
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Looks for nodes that were handling exports but that have left the cluster.
 * Allows these exports to be given to other nodes. But will not fail those
 * exports immediately.
 */
public class FailedExportNodeCheckerTask implements RunnableWithCatch, Listener<String>, LeaderAware {

    private MemberPropertyStore<String> memberStore;
    private DataStore dataStore;
    private FifoStore<String> pendingExports;
    /**
     * Starts as NO_OP so onLosingLeader can close it safely even if this node never became leader.
     */
    private Resource listenerReg = Resource.NO_OP;

    public FailedExportNodeCheckerTask(DataStore dataStore, MemberPropertyStore<String> clusterDeviceIdsStore, FifoStore<String> pendingExports) {
        this.pendingExports = pendingExports;
        this.dataStore = Preconditions.checkNotNull(dataStore);
        this.memberStore = Preconditions.checkNotNull(clusterDeviceIdsStore);
    }

    @Override
    public void runWithCatch() {
        // Snapshot of the online members; a member leaving after this point is handled by the next
        // onRemove.
        Set<String> onlineCoreIds = memberStore.getValues()
                .collect(Collectors.toSet());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(ExportInfo.class,
                    Query.and(
                            ExportInfo.Field.STATUS.isEqualTo(ExportStatusEnum.EXPORTING),
                            ExportInfo.Field.CORE_DEVICE.join(DeviceInfo.Field.ID.isNotIn(onlineCoreIds))))
                    .forEach(export -> {
                        // Clearing the core device keeps the export from matching this query again
                        // once it is picked up and set back to EXPORTING by a live node.
                        export.setStatus(ExportStatusEnum.PENDING).setCoreDevice(null);
                        pendingExports.push(export.getId());
                    });
            tx.commit();
        }
    }

    @Override
    public void onRemove(String key, Optional<String> oldValue) {
        // Any member removal triggers a full rescan; the removed key and old value are not used.
        run();
    }

    @Override
    public void onBecomingLeader() {
        listenerReg = memberStore.addEntryListener(this);
    }

    @Override
    public void onLosingLeader() {
        listenerReg.close();
    }
}
