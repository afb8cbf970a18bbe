/*
 * On every startup, finds privileges marked restricted even though their permission has no
 * restrictable resource type, and clears the restriction. The set of such permissions is computed
 * from the enum before the transaction. It is combined with a restricted-is-true condition in one
 * query. Each match is updated and its restrictions record removed, and one commit applies all of
 * it. When nothing matches, the commit still runs with no changes.
 */
package com.meldavik.vms.server.common.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class PermissionRestrictionFixupTask implements RunOnce {

    private static final Logger LOG =
                    LoggerFactory.getLogger(PermissionRestrictionFixupTask.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore)
                    throws Exception {
        LOG.info("Running permission restriction fixup");

        // A permission counts as unrestrictable when its restricted resource type is NONE; the set
        // is rebuilt from the enum on each run.
        final Set<PermissionIDEnum> permissionsThatCannotBeRestricted =
                        Arrays.stream(PermissionIDEnum.values())
                                        .filter(p -> p.getRestrictedResourceType() == ResourceTypeEnum.NONE)
                                        .collect(Collectors.toSet());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final List<PrivilegeInfo> permsNeedingFixup = dataStore.readAll(PrivilegeInfo.class,
                            Query.and(new Operation[] {PrivilegeInfo.Field.PERMISSION.isIn(permissionsThatCannotBeRestricted),
                                            PrivilegeInfo.Field.RESTRICTED.isEqualTo(true)}));

            permsNeedingFixup.forEach(perm -> {
                    LOG.info("Fixing privilege {} permission {} ", perm.getId(), perm.getPermission());
                    perm.setRestricted(false);
                    // The linked restrictions record is deleted before the reference is nulled, so
                    // it is not left in the store without an owner; an absent record is skipped.
                    perm.getRestrictions().ifPresent(dataStore::remove);
                    perm.setRestrictions(null);
            });

            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "PermissionRestrictionFixup";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE_PER_STARTUP;
    }

}
