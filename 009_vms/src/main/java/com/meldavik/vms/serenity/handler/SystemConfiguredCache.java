package com.meldavik.vms.serenity.handler;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.types.VxConfigStatusEnum;
import com.meldavik.vms.vxs.db.types.ClusterInfo;

/**
 * Whether the system's cluster is configured. SystemHandler reads it to hide links while the
 * system is unconfigured; ClusterConfigHandler sets it when it starts and after it configures a
 * cluster. Until set, the answer is read once from the stored cluster status; a system without the
 * cluster feature has none to configure and counts as configured.
 */
@Component
public class SystemConfiguredCache {

    private final DataStore dataStore;
    private volatile Boolean systemConfigured;

    @Inject
    public SystemConfiguredCache(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public boolean isSystemConfigured() {
        Boolean configured = systemConfigured;
        if (configured == null) {
            try {
                // Only a system with the cluster feature has a cluster to configure.
                configured = !ConditionUtil.hasFeature("cluster") || dataStore.readOne(ClusterInfo.class,
                        ClusterInfo.Field.STATUS.isEqualTo(VxConfigStatusEnum.CONFIGURED)).isPresent();
            } catch (DataStoreUnavailableException e) {
                // not known while the datastore is offline; asked again on the next call
                return false;
            }
            systemConfigured = configured;
        }
        return configured;
    }

    public void setSystemConfigured(boolean configured) {
        systemConfigured = configured;
    }
}
