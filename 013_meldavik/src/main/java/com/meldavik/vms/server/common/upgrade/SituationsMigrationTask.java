/*
 * Brings the stored situations in line with the situation types this product supports, and runs on
 * every startup. Inside one read-write transaction it inserts a row for each supported type that
 * has none, applying the default profile read from SituationDefaults.csv. It also resets each
 * existing row's service property id to the one its type implies. After committing, it maps legacy
 * situation type strings to their current types. Events are moved from each legacy row to the
 * matching current row where that row exists, and the legacy row is then removed.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SituationsMigrationTask implements RunOnce {

    /**
     * These are the profiles a situation type can get from the defaults CSV; types without a
     * listed profile are treated as DEFAULT.
     */
    private enum Profile {DEFAULT, NOT_LOGGED, CRITICAL}

    private static final Logger LOG = LoggerFactory.getLogger(SituationsMigrationTask.class);

    /**
     * Keys are legacy type strings as stored in the database, and values are the types their
     * events move to; the map is filled once, when the class is initialised.
     */
    public static Map<String, InternalSituationTypeEnum> situationMigrationMap = buildMigrationMap();


    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        LOG.info("Running situations migration");
        // The CSV is read before the transaction opens, so an unreadable file or an unknown type
        // name in it stops the task before anything is written.
        Map<InternalSituationTypeEnum, Profile> situationProfiles = getProfileMap();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            List<SituationInfo> situationsInDb = dataStore.readAll(SituationInfo.class);
            Set<InternalSituationTypeEnum> typesInDb = situationsInDb.stream()
                    .map(SituationInfo::getType)
                    .map(InternalSituationTypeEnum::fromString)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());

            // Supported types are all enum values except the blacklist. The set difference leaves
            // only the types with no row yet, so a rerun at the next startup inserts only types
            // still missing.
            Set<InternalSituationTypeEnum> typesSupportedBySystem = EnumSet.complementOf(getBlacklistedSituationTypes(productInformation.getProductType()));
            Sets.difference(typesSupportedBySystem, typesInDb).forEach(type -> {

                SituationInfo.Builder situationBuilder = SituationInfo.builder().type(type.toString())
                        .log(type.isOnlyValidValueForLog().orElse(true))
                        .servicePropertyId(type.getSourceServicePropertyId()
                                .map(EventPropertyKey::toString)
                                .orElse(null));

                NotificationInfo notification = null;
                // A CSV label other than the two mapped ones is stored as null, which matches
                // neither branch below and so acts like DEFAULT.
                Profile profile = situationProfiles.getOrDefault(type, Profile.DEFAULT);
                if (profile == Profile.CRITICAL) {
                    //Get the admin role. If it is missing, the situation is still added, without a notification.
                    RoleInfo adminRole = dataStore.readOne(RoleInfo.class, RoleInfo.Field.NAME.isEqualTo("administrator")).orElse(null);
                    if (adminRole != null){
                        notification = NotificationInfo.builder()
                                .id(UUID.randomUUID().toString())
                                .addRoles(adminRole) //just admin users
                                .build();
                        situationBuilder.notify(true)
                                .ackNeeded(true)
                                .severity(1)
                                //snooze intervals are hard coded
                                .snoozeIntervals(ImmutableMap.of(
                                    0, 60,
                                    1, 300,
                                    2, 600))
                                .addNotifications(notification);
                    } else {
                        LOG.error("Unable to install notification for situation {}", type);
                    }
                } else if (profile == Profile.NOT_LOGGED) {
                    situationBuilder.log(false);
                }

                // The notification is inserted ahead of the situation that lists it.
                if (notification != null) {
                    dataStore.insert(notification);
                }
                dataStore.insert(situationBuilder.build());
            });

            //Bring the service property id of existing situations in line with their type
            situationsInDb.forEach(existing -> {
                // A type string the enum does not know yields an empty type, so the expected id is
                // empty and null is written.
                Optional<InternalSituationTypeEnum> type = InternalSituationTypeEnum.fromString(existing.getType());
                Optional<String> srcServicePropId = type.flatMap(InternalSituationTypeEnum::getSourceServicePropertyId)
                        .map(EventPropertyKey::toString);

                if (!srcServicePropId.equals(existing.getServicePropertyId())){
                    existing.setServicePropertyId(srcServicePropId.orElse(null));
                }
            });

            // This commits the inserted situations and the service property ids set above, before
            // the legacy migration starts.
            tx.commit();

            situationMigrationMap.forEach((from, to) -> {
                // Legacy types with no stored row are skipped.
                dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(from)).ifPresent(fromSituation -> {
                    // If the target row is missing, no events are moved, but the legacy row is
                    // still removed below. For example, on a product other than VXS,
                    // ADMIN_DB_REBUILD_REQUESTED is blacklisted and gets no row here, so
                    // "admin/vxs_db_rebuild" is removed without its events being moved, unless a
                    // target row already existed.
                    dataStore.readOne(SituationInfo.class, SituationInfo.Field.TYPE.isEqualTo(to.getType())).ifPresent(toSituation -> {
                        // Each event that points at the legacy situation is moved to the new one,
                        // and its stored type string is rewritten to match.
                        dataStore.update(EventInfo.class,
                                EventInfo.Field.SITUATION.isEqualTo(fromSituation),
                                EventInfo.Field.SITUATION_TYPE.set(to.getType()),
                                EventInfo.Field.SITUATION.set(toSituation));
                    });

                    dataStore.remove(fromSituation);
                    tx.commit();
                });
            });
        }
    }

    /**
     * Four types are always excluded, and the member types and the database rebuild type depend on
     * the product. For example, VXS without the cluster feature excludes the four plus the five
     * member types and keeps ADMIN_DB_REBUILD_REQUESTED. VXCORE keeps the member types but
     * excludes the rebuild type.
     */
    private static EnumSet<InternalSituationTypeEnum> getBlacklistedSituationTypes(ProductInformation.ProductType productType) {
        EnumSet<InternalSituationTypeEnum> blacklist = EnumSet.of(
                InternalSituationTypeEnum.ADMIN_EXPORT_PATH_MODIFIED,
                InternalSituationTypeEnum.HARDWARE_UPS_LOW,
                InternalSituationTypeEnum.HARDWARE_PS_FAILURE,
                InternalSituationTypeEnum.__INVALID);

        // Member situations exist only where members join (VXCORE, or aggregation with the cluster
        // feature), and database rebuild only on VXS.
        if (productType != ProductInformation.ProductType.VXCORE && !ConditionUtil.hasFeature("cluster")) {
            blacklist.addAll(Arrays.asList(
                    InternalSituationTypeEnum.ADMIN_MEMBER_ADDED,
                    InternalSituationTypeEnum.ADMIN_MEMBER_MODIFIED,
                    InternalSituationTypeEnum.ADMIN_MEMBER_REMOVED,
                    InternalSituationTypeEnum.SYSTEM_MEMBER_OFFLINE,
                    InternalSituationTypeEnum.SYSTEM_MEMBER_ONLINE));
        }

        if (productType != ProductInformation.ProductType.VXS) {
            blacklist.add(InternalSituationTypeEnum.ADMIN_DB_REBUILD_REQUESTED);
        }

        return blacklist;
    }

    @Override
    public String getActionName() {
        return "SituationMigration";
    }

    @Override
    public HowOften howOftenToRun() {
        // Because the task runs at each startup, every step above depends on what is already
        // stored rather than assuming a fresh database.
        return HowOften.ONCE_PER_STARTUP;
    }

    private static Map<String, InternalSituationTypeEnum> buildMigrationMap() {
        // The static field is assigned here as well as returned, so the map is the same object
        // either way.
        situationMigrationMap = new HashMap<>();
        situationMigrationMap.put("admin/core_db_backup_started", InternalSituationTypeEnum.ADMIN_DB_BACKUP_STARTED);
        situationMigrationMap.put("admin/core_db_backup_success", InternalSituationTypeEnum.ADMIN_DB_BACKUP_SUCCESS);
        situationMigrationMap.put("admin/core_db_backup_removed", InternalSituationTypeEnum.ADMIN_DB_BACKUP_REMOVED);
        situationMigrationMap.put("admin/core_db_backup_failed", InternalSituationTypeEnum.ADMIN_DB_BACKUP_FAILED);
        situationMigrationMap.put("admin/vxs_db_restore", InternalSituationTypeEnum.ADMIN_DB_RESTORE_STARTED);
        situationMigrationMap.put("admin/vxs_db_rebuild", InternalSituationTypeEnum.ADMIN_DB_REBUILD_REQUESTED);
        situationMigrationMap.put("admin/situation_notification_added", InternalSituationTypeEnum.ADMIN_NOTIFICATION_ADDED);
        situationMigrationMap.put("admin/situation_notification_removed", InternalSituationTypeEnum.ADMIN_NOTIFICATION_REMOVED);
        situationMigrationMap.put("admin/access_door_denied", InternalSituationTypeEnum.SYSTEM_ACCESS_DENIED);
        situationMigrationMap.put("admin/access_door_granted", InternalSituationTypeEnum.SYSTEM_ACCESS_GRANTED);
        situationMigrationMap.put("admin/bookmarks_modified", InternalSituationTypeEnum.ADMIN_CONFIG_BOOKMARK_MODIFIED);

        return situationMigrationMap;
    }

    /**
     * Reads the default profile of each situation type from the SituationDefaults.csv resource.
     */
    private static Map<InternalSituationTypeEnum, Profile> getProfileMap() throws IOException {
        // Only these two CSV labels map to a profile; any other label gives null.
        ImmutableMap<String, Profile> profileMapping = ImmutableMap.of("Not Logged", Profile.NOT_LOGGED,
                "Critical", Profile.CRITICAL);
        List<String> defaults = IOUtils.readLines(
                SituationsMigrationTask.class.getClassLoader().getResourceAsStream("SituationDefaults.csv"),
                StandardCharsets.UTF_8);

        HashMap<InternalSituationTypeEnum, Profile> situationProfiles = new HashMap<>();
        //skip header
        for (int i = 1; i < defaults.size(); i++) {
            // Column 0 holds the situation type name and column 1 holds the profile label.
            List<String> line = StringUtils.parseDelimitedList(defaults.get(i), ",");
            // An unknown type name throws NoSuchElementException, so every row in the resource
            // must name an existing type.
            InternalSituationTypeEnum situation = InternalSituationTypeEnum.fromString(line.get(0)).orElseThrow();

            situationProfiles.put(situation, profileMapping.get(line.get(1)));
        }

        return situationProfiles;
    }
}
