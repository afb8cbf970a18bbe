/*
 * Rewrites stored role privileges in two passes inside a single read-write transaction. Privileges
 * whose permission is in REMOVED are deleted, then privileges whose permission is a key of
 * MIGRATION_MAP are switched to the mapped permission. The commit at the end applies the deletions
 * and the changes together. The task runs only on the last server of a cluster.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class PermissionMigrationTask implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionMigrationTask.class);

    /**
     * Permissions dropped outright; any privilege holding one of these is deleted rather than
     * mapped.
     */
    public static final Set<PermissionIDEnum> REMOVED =
                    ImmutableSet.of(PermissionIDEnum.SUPER_REPORTS,
                                    PermissionIDEnum.PLUGIN_USEEC,
                                    PermissionIDEnum.USR_ACCOUNTS_AGGREGATOR);

    /**
     * Old-to-new pairs are given as key, value in turn. For example, a privilege with
     * SURVEIL_VIDEO_RELAYS becomes SURVEIL_RELAYS on the same role.
     */
    public static final Map<PermissionIDEnum, PermissionIDEnum> MIGRATION_MAP =
                    ImmutableMap.of(PermissionIDEnum.SURVEIL_VIDEO_RELAYS,
                                    PermissionIDEnum.SURVEIL_RELAYS,
                                    PermissionIDEnum.SURVEIL_VIDEO_ALARMS,
                                    PermissionIDEnum.SURVEIL_ALARMS);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore)
                    throws Exception {
        LOG.info("Running permission restriction fixup");

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Set<PermissionIDEnum> removed = REMOVED;

            // Deletion runs first, but REMOVED and the map keys share no members, so the order
            // does not change which privileges the second query finds.
            dataStore.readAll(PrivilegeInfo.class, PrivilegeInfo.Field.PERMISSION.isIn(removed))
                            .forEach(privlege -> {
                                LOG.info("Removing permission {} from Role {}",
                                                privlege.getPermission(),
                                                privlege.getRole().getName());
                                dataStore.remove(privlege);
                            });

            dataStore.readAll(PrivilegeInfo.class,
                            PrivilegeInfo.Field.PERMISSION.isIn(MIGRATION_MAP.keySet()))
                            .forEach(privlege -> {
                                // This lookup cannot miss, because the query only returned
                                // privileges whose permission is a map key.
                                PermissionIDEnum newId = MIGRATION_MAP.get(privlege.getPermission());
                                LOG.info("Migrating permission {} to {} on Role {}",
                                                privlege.getPermission(),
                                                newId,
                                                privlege.getRole().getName());
                                privlege.setPermission(newId);
                            });

            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "PermissionMigration";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ON_LAST_SERVER_IN_CLUSTER;
    }
}
