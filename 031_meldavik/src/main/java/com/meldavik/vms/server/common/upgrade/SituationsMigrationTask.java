/*
 * Keeps the situation table in line with the situation types this product supports, and folds four
 * legacy situation type strings into their replacement types. runTask reads every stored situation
 * and maps its type string to InternalSituationTypeEnum. It inserts a row for each supported type
 * not yet stored, giving high-severity types an administrator notification, and refreshes the
 * service property id of existing rows. After committing that, it repoints events from each legacy
 * situation to its replacement and removes the legacy row. getBlacklistedSituationTypes decides
 * per product type which enum values are left out, and the task is declared to run on every
 * startup.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SituationsMigrationTask implements RunOnce {
    private static final Logger LOG = LoggerFactory.getLogger(SituationsMigrationTask.class);

    /**
     * Map where keys are SituationIDs that should be merged into the values
     */
    public static Map<String, InternalSituationTypeEnum> situationMigrationMap =
            ImmutableMap.of(
                    "admin/situation_notification_added", InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED,
                    "admin/situation_notification_removed", InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED,
                    "system/access_door_denied", InternalSituationTypeEnum.SYSTEM_ACCESS_DENIED,
                    "system/access_door_granted", InternalSituationTypeEnum.SYSTEM_ACCESS_GRANTED
            );

    /**
     * Situations in this table get severity 1 and notify the administrator role
     */
    private static final Set<InternalSituationTypeEnum> HIGH_SEVERITY_SITUATIONS = EnumSet.of(
            InternalSituationTypeEnum.ADMIN_CRITICAL_LICENSE_EXPIRING,
            InternalSituationTypeEnum.SYSTEM_FAULT
    );

    /**
     * The first commit covers the inserts and the service property updates; the merge step then
     * reads situations back by type, which can include a target row inserted earlier in this same
     * run.
     */
    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        LOG.info("Running situations migration");

        // Get all situations from the DB and map them to situation types we know about
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            List<SituationInfo> situationsInDb = dataStore.readAll(SituationInfo.class);
            // Type strings that fromString does not recognise give an empty Optional and are
            // dropped, so unknown rows never count as present; several rows of one type collapse
            // into one set entry.
            Set<InternalSituationTypeEnum> typesInDb = situationsInDb.stream()
                    .map(SituationInfo::getType)
                    .map(InternalSituationTypeEnum::fromString)
                    .filter(Optional::isPresent).map(Optional::get)
                    .collect(Collectors.toSet());

            // Prepopulate the situation database
            Set<InternalSituationTypeEnum> typesSupportedBySystem =
                    EnumSet.complementOf(getBlacklistedSituationTypes(productInformation.getProductType()));

            // Add any missing situations to the database
            Sets.difference(typesSupportedBySystem, typesInDb).forEach(type -> {
                // Example: if the DB already holds a SYSTEM_FAULT row, Sets.difference leaves it
                // out and only the other supported types reach this builder; each row gets the
                // enum's string form as type and its source service property key as a string, or
                // null when the enum has none.
                SituationInfo.Builder situationBuilder = SituationInfo.builder()
                        .type(type.toString())
                        .servicePropertyId(type.getSourceServicePropertyId().map(EventPropertyKey::toString).orElse(null));

                // Stays null unless the type is high severity and an administrator role is found.
                NotificationInfo notification = null;
                // The role named "administrator" is looked up again for each high-severity type
                // being inserted.
                if (HIGH_SEVERITY_SITUATIONS.contains(type)) {
                    // If it's a high severity situation, make the default admin role get notified for it
                    RoleInfo adminRole = dataStore.readOne(RoleInfo.class,
                                    RoleInfo.Field.NAME.isEqualTo("administrator"))
                            .orElse(null);

                    // With the role found, the situation notifies, needs acknowledgement, has
                    // severity 1, maps snooze interval keys 0, 1 and 2 to 60, 300 and 600, and
                    // lists the new notification.
                    if (adminRole != null) {
                        notification = NotificationInfo.builder()
                                .id(UUID.randomUUID().toString())
                                .addRoles(adminRole)
                                .build();
                        // Configure situation to notify with default admin role
                        situationBuilder.notify(true)
                                .ackNeeded(true)
                                .severity(1)
                                .snoozeIntervals(ImmutableMap.of(
                                        0, 60,
                                        1, 300,
                                        2, 600))
                                .addNotifications(notification);
                    } else {
                        // Without that role the situation is still inserted below, only with the
                        // builder's defaults and no notification.
                        LOG.error("Unable to install notification for situation {}", type);
                    }
                }
                // The notification row is inserted ahead of the situation that lists it.
                if (notification != null) {
                    dataStore.insert(notification);
                }
                // Inserted whether or not a notification was built.
                dataStore.insert(situationBuilder.build());
            });

            // Update the sourceProperty for all existing situations
            situationsInDb.forEach(existing -> {
                // An unrecognised type string gives an empty type, so the wanted service property
                // id is empty as well and the row's id is set to null when the comparison finds a
                // difference.
                Optional<InternalSituationTypeEnum> type = InternalSituationTypeEnum.fromString(existing.getType());
                Optional<String> srcServicePropId = type.flatMap(InternalSituationTypeEnum::getSourceServicePropertyId)
                        .map(EventPropertyKey::toString);
                if (!srcServicePropId.equals(existing.getServicePropertyId())) {
                    // The row object read in this transaction is changed in place; no separate
                    // update call is made before the commit below.
                    existing.setServicePropertyId(srcServicePropId.orElse(null));
                }
            });
            // Commits the new rows and service property changes before the merge step starts.
            tx.commit();

            // Merge situationMigrationMap situations
            situationMigrationMap.forEach((from, to) -> {
                // The merge acts only when a row with the legacy type exists. Events are repointed
                // only when the replacement row also exists, but the legacy row is removed either
                // way. Example: events whose situation is the "system/access_door_denied" row get
                // situation type and situation from the SYSTEM_ACCESS_DENIED row.
                dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(from))
                        .ifPresent(fromSituation -> {
                            // Use the new situation we just put into the database if it's present
                            dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(to.getType()))
                                    .ifPresent(toSituation -> {
                                        // If the toSituation exists, go over all event type situations,
                                        // set their type to the new situation, then set the value of the 'situation' field
                                        dataStore.update(EventInfo.class,
                                                EventInfo.Field.SITUATION.isEqualTo(fromSituation),
                                                EventInfo.Field.SITUATION_TYPE.set(to.getType()),
                                                EventInfo.Field.SITUATION.set(toSituation)
                                        );
                                    });
                            // Finally delete the old situation
                            dataStore.remove(fromSituation);
                            // Each merged pair is committed on the same transaction right after
                            // its legacy row is removed.
                            tx.commit();
                        });
            });
        }
    }

    /**
     * Builds a new mutable EnumSet on each call, so adding the core-only types below leaves other
     * calls untouched; runTask takes the complement to get the supported types.
     */
    private static EnumSet<InternalSituationTypeEnum> getBlacklistedSituationTypes(ProductInformation.ProductType productType) {
        // These situations will not be added to the database
        EnumSet<InternalSituationTypeEnum> blacklist = EnumSet.of(
                InternalSituationTypeEnum.ADMIN_DEVICE_REBOOTED,
                InternalSituationTypeEnum.ADMIN_DEVICE_RESET,
                InternalSituationTypeEnum.ADMIN_EXPORT_PATH_MODIFIED,
                InternalSituationTypeEnum.ADMIN_NEW_EXPORT_KEYS,
                InternalSituationTypeEnum.ADMIN_SSH_DISABLED,
                InternalSituationTypeEnum.HARDWARE_UPS_LOW,
                InternalSituationTypeEnum.HARDWARE_PS_FAILURE,
                InternalSituationTypeEnum.SYSTEM_AUTHENTICATION_FAILURE,
                InternalSituationTypeEnum.SYSTEM_AUTHORIZATION_FAILURE,
                InternalSituationTypeEnum.__INVALID
        );

        // Remove all core-specific situations from non-core servers
        if (productType != ProductInformation.ProductType.VXCORE) {
            // Every product type other than VXCORE also leaves out the core database backup,
            // member change and member online/offline situations.
            blacklist.addAll(Arrays.asList(
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_FAILED,
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_HALTED,
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_REMOVED,
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_RESTORE,
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_STARTED,
                    InternalSituationTypeEnum.ADMIN_CORE_DB_BACKUP_SUCCESS,
                    InternalSituationTypeEnum.ADMIN_MEMBER_ADDED,
                    InternalSituationTypeEnum.ADMIN_MEMBER_MODIFIED,
                    InternalSituationTypeEnum.ADMIN_MEMBER_REMOVED,
                    InternalSituationTypeEnum.SYSTEM_MEMBER_OFFLINE,
                    InternalSituationTypeEnum.SYSTEM_MEMBER_ONLINE
            ));
        }
        return blacklist;
    }

    @Override
    public String getActionName() {
        return "SituationMigration";
    }

    @Override
    public HowOften howOftenToRun() {
        // UpgradeService checks for a recorded run only for ONCE and ON_LAST_SERVER_IN_CLUSTER, so
        // missing rows and service property ids are checked again on each start.
        return HowOften.ONCE_PER_STARTUP;
    }

}
