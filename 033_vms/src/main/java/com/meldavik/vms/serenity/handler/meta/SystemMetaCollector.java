/*
 * Collects counts, settings and size statistics about this system from the data store and the
 * recorder manager, and writes them to a file as one pretty-printed JSON object.
 * generateSystemMeta drives the run: it requires the local SystemInfo record, then calls each
 * private collector in a fixed order and files each result under its own key. The collectors share
 * only the injected services, and none depends on another's output, so they can be reordered or
 * dropped without breaking the others. Several wrap their reads in a read-only block from the data
 * store. The nested maps and lists they return become the JSON objects and arrays.
 */
package com.meldavik.vms.serenity.handler.meta;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.math.Quantiles;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DrawingProviderEnum;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.vxs.db.types.AuthConfigInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.EventConfigInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportConfigInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.MonitorInfo;
import com.meldavik.vms.vxs.db.types.MonitorWallInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.SmtpConfigInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TwilioConfigInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SystemMetaCollector {
    private static final Logger LOG = LoggerFactory.getLogger(SystemMetaCollector.class);

    /**
     * Divisor that turns byte sizes into decimal megabytes. In long arithmetic the result
     * truncates, so 2,500,000 bytes gives 2 as a min or max. The average is a double, so it keeps
     * the fraction and gives 2.5.
     */
    private static final Integer MB = 1000000;
    /**
     * Divisor that turns millisecond durations into seconds. Long values truncate, so 90,500 ms
     * becomes 90. Averages and medians are doubles and keep the fraction, so 90.5.
     */
    private static final Integer SECONDS = 1000;

    private Authorization auth;
    private DataStore datastore;
    private ProductInformation productInformation;
    private RecorderManager recorderManager;

    /**
     * All four services come from the injector; the collectors below read through datastore,
     * productInformation and recorderManager.
     */
    @Inject
    public SystemMetaCollector(Authorization auth, DataStore datastore, ProductInformation productInformation, RecorderManager recorderManager) {
        this.auth = auth;
        this.datastore = datastore;
        this.productInformation = productInformation;
        this.recorderManager = recorderManager;
    }

    @Activate
    public void start() {
        LOG.debug("Starting SystemMetaHandler");
        // Registration happens on activation, so the command is only wired up once the component
        // is active.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Command(description = "Generate system metadata and store it in a JSON")
    public void generateSystemMeta(String path) throws Exception {
        // With no open options, Files.newBufferedWriter creates the file or truncates an existing
        // one. The target is therefore emptied before any data is read.
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
        // This (local) system's record, not a member's, supplies the id and last-modified time, so
        // nothing is written without it.
        SystemInfo system = datastore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).orElse(null);
        if(system == null) {
            throw new Exception();
        }
        // Insertion order is kept, so the top-level JSON keys appear in the order of the puts
        // below.
        Map<String, Object> configurations = new LinkedHashMap<>();
        configurations.put("id", system.getId());
        // A fixed number written into every file, independent of any stored data.
        configurations.put("version", 1.0);

        // Month-day-year with a 24-hour clock, for example 03-15-2024 14:05:09. getLicenseMetadata
        // builds the same pattern separately.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM-dd-yyyy HH:mm:ss");
        // date_modified comes from the stored system record, while date_added is the moment this
        // file is generated.
        configurations.put("date_modified", fmt.print(system.getLastModified()));
        configurations.put("date_added", fmt.print(DateTime.now()));
        // Each collector runs its own queries, so the sections are read one after another rather
        // than from one snapshot of the store.
        configurations.put("devices", getDeviceMetadata());
        configurations.put("licenses", getLicenseMetadata());
        configurations.put("system_configuration", getSystemConfigMetadata());
        configurations.put("exports", getExportMetadata());
        configurations.put("schedules", getScheduleMetadata());
        configurations.put("users", getUserMetadata());
        configurations.put("roles", getRoleMetadata());
        configurations.put("recorder_configuration", getRecorderConfigurationMetadata());
        configurations.put("bookmarks", getBookmarkMetadata());
        configurations.put("events", addEventMetadata());
        configurations.put("maps", addDrawingMetadata());
        configurations.put("rules", addRuleMetadata());
        configurations.put("monitor", getMonitorMetadata());
        configurations.put("tags", getTagMetadata());

        ObjectMapper mapper = new ObjectMapper();
        // The whole JSON is built as a string first and written in one call. Closing the writer
        // afterwards flushes the buffer to disk.
        writer.write(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(configurations));
        writer.close();
    }
    /**
     * Returns count always; image_types and providers appear only when at least one drawing
     * exists. Each of these two maps holds value-to-occurrence counts. They are HashMaps, so their
     * key order in the JSON is not fixed.
     */
    private Map<String, Object> addDrawingMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();
        Map<String, Object> imageTypesMap = new HashMap<>();
        Map<String, Object> providersMap = new HashMap<>();

        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<DrawingInfo> drawings = datastore.readAll(DrawingInfo.class);
            map.put("count", drawings.size());
            if (!drawings.isEmpty()) {
                // A drawing with no image type is counted under the placeholder
                // unknown_image_type, so the counts still add up to count.
                List<String>imageTypes = drawings.stream().map(d -> d.getImageType().orElse("unknown_image_type")).collect(Collectors.toList());
                List<DrawingProviderEnum>providers = drawings.stream().map(d -> d.getProvider()).collect(Collectors.toList());
                // Putting the same key again just rewrites the same frequency. For the types [png,
                // png, jpg] the result is {png=2, jpg=1}.
                imageTypes.stream().forEach(type -> {imageTypesMap.put(type, Collections.frequency(imageTypes, type));});
                // Providers are keyed by their toString value, so two enum constants with the same
                // string form would share one entry.
                providers.stream().forEach(p -> {providersMap.put(p.toString(), Collections.frequency(providers, p));});
                map.put("image_types", imageTypesMap);
                map.put("providers", providersMap);
            }
            tx.close();
        }
        return map;
    }
    /**
     * Each figure is a count query run in the store. An absent result becomes 0, so every count
     * key is always present even with no rows.
     */
    private Map<String, Object> addEventMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("event_count", datastore.select(EventInfo.Field.ID.count(), EventInfo.Field.ID.exists()).orElse(0L));
        // Counts events whose situation type matches the pattern external%.
        map.put("external_events", datastore.select(EventInfo.Field.ID.count(), EventInfo.Field.SITUATION_TYPE.like("external%")).orElse(0L));
        // These four counts are over SituationInfo records, not events, each limited to situations
        // with that flag set to true.
        map.put("count_logging_enabled", datastore.select(SituationInfo.Field.LOG.count(),
                Query.and(SituationInfo.Field.LOG.isEqualTo(true))).orElse(0L));
        map.put("count_notify_enabled", datastore.select(SituationInfo.Field.NOTIFY.count(),
                Query.and(SituationInfo.Field.NOTIFY.isEqualTo(true))).orElse(0L) );
        map.put("count_audible_notify_enabled", datastore.select(SituationInfo.Field.AUDIBLE_NOTIFY.count(),
                Query.and(SituationInfo.Field.AUDIBLE_NOTIFY.isEqualTo(true))).orElse(0L));
        map.put("count_popup_banner_enabled", datastore.select(SituationInfo.Field.POPUP_BANNER.count(),
                Query.and(SituationInfo.Field.POPUP_BANNER.isEqualTo(true))).orElse(0L));
        // Reduced to a boolean: true as soon as one situation has a name stored.
        map.put("custom_names_in_use", datastore.select(SituationInfo.Field.NAME.count(),
                Query.and(SituationInfo.Field.NAME.exists())).orElse(0L) > 0L);

        // The three limits are written only when an EventConfigInfo record exists; otherwise their
        // keys are left out.
        EventConfigInfo eventConfig = datastore.readOne(EventConfigInfo.class).orElse(null);
        if(eventConfig != null) {
            map.put("max_events", eventConfig.getMaxEvents());
            map.put("local_event_limit", eventConfig.getLocalEventLimit());
            map.put("aggregated_event_limit", eventConfig.getAggregatedEventLimit());
        }

        return map;
    }

    /**
     * One map per rule, in the order readAll returns them; with no rules the list is empty.
     * Triggers and responses are reduced to sets, so duplicates collapse. For example, two
     * triggers of the same resource type yield one entry.
     */
    private List<Object> addRuleMetadata() {
        List<Object> ruleList = new ArrayList<>();
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<RuleInfo> rules = datastore.readAll(RuleInfo.class);
            if(!rules.isEmpty()) {
                for (RuleInfo rule : rules) {
                    Map<String, Object> ruleMap = new LinkedHashMap<>();
                    ruleMap.put("triggers_situations", rule.getTriggers().stream()
                            .map(t -> t.getSituationType().orElse("No situation")).collect(Collectors.toSet()));
                    ruleMap.put("triggers_resources", rule.getTriggers().stream()
                            .map(t -> t.getResourceType()).collect(Collectors.toSet()));
                    // Only the number of timetables is reported, not their contents.
                    ruleMap.put("timetable_count", rule.getTimeTables().size());
                    ruleMap.put("responses", rule.getResponses().stream().map(r -> r.getType()).collect(Collectors.toSet()));
                    ruleList.add(ruleMap);
                }
            }
            tx.close();
        }
        return ruleList;
    }

    /**
     * One entry per schedule, each holding only its list of trigger summaries; the schedule itself
     * is not identified. The block closes through try-with-resources alone.
     */
    private List<Object> getScheduleMetadata() {
        List<Object> scheduleList = new ArrayList<>();
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<ScheduleInfo> schedules = datastore.readAll(ScheduleInfo.class);
            for (ScheduleInfo schedule : schedules) {
                Map<String, Object> scheduleMap = new HashMap<>();
                List<Object> scheduleTriggerList = new ArrayList<>();
                for (ScheduleTriggerInfo t : schedule.getScheduleTriggers()) {
                    Map<String, Object> scheduleTriggerMap = new HashMap<>();
                    scheduleTriggerMap.put("framerate", t.getFramerate());
                    scheduleTriggerMap.put("time_based", t.getTimeTable().isPresent());
                    // A trigger with no event counts as continuous recording, so this is always
                    // the opposite of whether trigger_events is non-empty.
                    scheduleTriggerMap.put("continuous_recording", t.getEvent().isEmpty());
                    // When an event is set, the list is [event, inactive event], with No inactive
                    // event filling the second slot. Without an event the list is empty.
                    scheduleTriggerMap.put("trigger_events", t.getEvent().isPresent() ? List.of(t.getEvent().get(), t.getEventInactive().orElse("No inactive event")) : List.of());

                    scheduleTriggerList.add(scheduleTriggerMap);
                }
                scheduleMap.put("schedule_triggers", scheduleTriggerList);
                scheduleList.add(scheduleMap);
            }
        }
        return scheduleList;
    }

    /**
     * The reads here run without a read-only block. count_monitor_walls is always present; layouts
     * only when there is at least one monitor.
     */
    private Map<String, Object> getMonitorMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();
        List<MonitorInfo> monitors = datastore.readAll(MonitorInfo.class);
        map.put("count", monitors.size());
        map.put("count_monitor_walls", datastore.select(MonitorWallInfo.Field.ID.count(), MonitorWallInfo.Field.ID.exists()).orElse(0L));
        if(!monitors.isEmpty()) {
            Map<String, Object> layouts = new HashMap<>();
            List<CellLayoutEnum> cellLayouts = monitors.stream().map(m -> m.getLayout()).collect(Collectors.toList());
            for(CellLayoutEnum cell : cellLayouts) {
                // The containsKey check computes each layout's frequency once. For [A, B, A],
                // layouts becomes {A=2, B=1}.
                if(!layouts.containsKey(cell.toString())) {
                    layouts.put(cell.toString(), Collections.frequency(cellLayouts, cell));
                }
            }
            map.put("layouts", layouts);
        }
        return map;
    }
    /**
     * One entry per license feature. Map.of rejects null values, so getName and getUsed must be
     * non-null here. Map.of also has no fixed key order, so these keys may appear in any order.
     */
    private List<Object> getLicenseMetadata() {
        List<Object> licenses = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM-dd-yyyy HH:mm:ss");

        datastore.readAll(LicenseFeatureInfo.class).stream().forEach(l -> {
            // A missing count is reported as 0. A missing expiration is reported as the time of
            // generation, not left empty.
            licenses.add(Map.of("name", l.getName(),
                    "count_provided", l.getCount().orElse(0),
                    "count_used", l.getUsed(),
                    "expiration", fmt.print(l.getExpiration().orElse(DateTime.now()))));
        });
        return licenses;
    }

    /**
     * Returns one map with a recorders list of per-recorder entries. Each entry combines the
     * device record, the recorder manager's diagnostic and storage settings, and the
     * product-dependent volume data.
     */
    private Map<String, Object> getRecorderConfigurationMetadata() {
        Map<String, Object> recorderMap = new HashMap<>();
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            // Only recorders and all-in-one devices have recorder settings, so the query is
            // limited to these two types; copies of members' devices (with a system) are not
            // this system's recorders.
            List<DeviceInfo> recorders = datastore.readAll(DeviceInfo.class, Query.and(Query.or(
                    DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER),
                    DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ALL_IN_ONE)
            ), DeviceInfo.Field.SYSTEM.doesNotExist()));
            List<Object> recorderList = new ArrayList<>();
            for (DeviceInfo r : recorders) {
                Map<String, Object> perRecorderMap = new LinkedHashMap<>();
                perRecorderMap.put("recorder_type", r.getType());
                // Optional.get throws when the recorder has no data storage, so every device
                // selected here needs one.
                perRecorderMap.put("number_of_assigned_devices", r.getDataStorage().get().getAssignments().size());

                /**
                 * Retention info
                 */
                Diagnostic diag = recorderManager.getDiagnostic(r.getId());
                // Retention is nested two optionals deep. A missing diagnostic retention or a
                // missing inner value both give 0.
                perRecorderMap.put("retention", diag.getRetention().flatMap(ret -> ret.getRetention()).orElse(0));

                /**
                 * VXS Config Information
                 */
                ConfigVxStorage vxsConfig = recorderManager.getVxsConfig(r.getId());
                // The three gap filler settings are added only when gap filling is on, so a
                // consumer must treat them as optional keys.
                perRecorderMap.put("gap_filler_enabled", vxsConfig.isGapFiller().orElse(false));
                if (vxsConfig.isGapFiller().orElse(false)) {
                    perRecorderMap.put("gap_filler_attempts", vxsConfig.getGapFillerAttempts().orElse(0));
                    perRecorderMap.put("gap_filler_downloads", vxsConfig.getGapFillerDownloads().orElse(0));
                    perRecorderMap.put("gap_filler_interval", vxsConfig.getGapFillerInterval().orElse(0));
                }
                perRecorderMap.put("max_outbound_bitrate", vxsConfig.getMaxOutboundBitrate().orElse(0));
                // Unlike its neighbours, retention limit and transmission method are not Optionals
                // with a default; they are written as returned.
                perRecorderMap.put("retention_limit", vxsConfig.getRetentionLimit());
                perRecorderMap.put("transmission_method", vxsConfig.getXcast());
                perRecorderMap.put("failover_enabled", vxsConfig.isFailoverEnabled().orElse(false));
                // failover_max_recording_bitrate is present only when failover is enabled.
                if (vxsConfig.isFailoverEnabled().orElse(false)) {
                    perRecorderMap.put("failover_max_recording_bitrate", vxsConfig.getFailoverMaxRecordingBitrate());
                }
                // The query has no condition tying storage to this recorder. Every recorder entry
                // therefore carries the same system-wide count of EDGE data storage records.
                perRecorderMap.put("edge_devices_count", datastore.readAll(DataStorageInfo.class,
                                DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.EDGE)).size());
                /**
                 * Volume and Volume Group Information
                 */
                if (productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
                    // Which source feeds volume_groups depends on the product type. VXCORE asks
                    // the recorder manager per recorder. VXPRO reads every VolumeGroupInfo in the
                    // store. Any other product type gets no volume_groups key.
                    List<VolumeGroup> volumeGroups = recorderManager.getVolumeGroups(r.getId(), Map.of());
                    List<Object> volumeGroupsList = new ArrayList<>();
                    for (VolumeGroup volumeGroup : volumeGroups) {
                        List<Object> volumeList = new ArrayList<>();
                        for (Volume v : volumeGroup.getVolumes()) {
                            Map<String, Object> volumeMap = new HashMap<>();
                            volumeMap.put("reserve_bandwidth", v.isReserveBandwidth());
                            // Only whether a password is set is recorded, never the password
                            // itself.
                            volumeMap.put("password_protected", v.getPassword().isPresent());
                            volumeList.add(volumeMap);
                        }
                        Map<String, Object> vgMap = new LinkedHashMap<>();
                        vgMap.put("is_archive", volumeGroup.isArchive());
                        vgMap.put("volumes", volumeList);
                        volumeGroupsList.add(vgMap);
                    }
                    perRecorderMap.put("volume_groups", volumeGroupsList);
                } else if (productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
                    List<VolumeGroupInfo> volumeGroups = datastore.readAll(VolumeGroupInfo.class);
                    List<Object> volumeGroupsList = new ArrayList<>();
                    for (VolumeGroupInfo volumeGroup : volumeGroups) {
                        List<Object> volumeList = new ArrayList<>();
                        for (VolumeInfo v : volumeGroup.getVolumes()) {
                            Map<String, Object> volumeMap = new HashMap<>();
                            volumeMap.put("reserve_bandwidth", v.isReserveBandwidth());
                            volumeMap.put("failover_enabled", v.getDataStorage().isFailoverEnabled());
                            // buffer takes the volume's free space, and total_space its max free
                            // space, which defaults to 0.0.
                            volumeMap.put("buffer", v.getFreeSpace());
                            volumeMap.put("total_space", v.getMaxFreeSpace().orElse(0.0));
                            volumeMap.put("password_protected", v.getPassword().isPresent());
                            volumeList.add(volumeMap);
                        }
                        Map<String, Object> vgMap = new LinkedHashMap<>();
                        vgMap.put("is_archive", volumeGroup.isArchive());
                        vgMap.put("devices_count", volumeGroup.getDevices().size());
                        vgMap.put("volumes", volumeList);
                        volumeGroupsList.add(vgMap);
                    }
                    perRecorderMap.put("volume_groups", volumeGroupsList);
                }
                recorderList.add(perRecorderMap);
            }
            recorderMap.put("recorders", recorderList);
            tx.close();
        }
        return recorderMap;
    }

    /**
     * count covers all roles. Internal roles are listed by name with their user counts. Custom
     * roles are listed without names, giving a user count and a sorted permission list. Both lists
     * keep readAll order.
     */
    private Map<String, Object> getRoleMetadata() {
        Map<String, Object> rolesMap = new LinkedHashMap<>();
        List<Object> internalRoles = new ArrayList<>();
        List<Object> customRoles = new ArrayList<>();

        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<RoleInfo> roles = datastore.readAll(RoleInfo.class);
            rolesMap.put("count", roles.size());

            roles.stream().filter(r -> r.isInternal()).forEach(r -> {
                internalRoles.add(Map.of(
                        "name", r.getName(),
                        "user_count", r.getUsers().size())
                );
            });

            roles.stream().filter(r -> !r.isInternal()).forEach(r -> {
                customRoles.add(Map.of(
                        "user_count", r.getUsers().size(),
                        "permissions", r.getPrivileges().stream().map(priv -> priv.getPermission()).sorted().collect(Collectors.toList()))
                );
            });
            tx.close();
        }
        rolesMap.put("internal_roles", internalRoles);
        rolesMap.put("custom_roles", customRoles);
        return rolesMap;
    }

    /**
     * Only roles with INTERNAL false are counted. Tags whose INTERNAL value is not false are left
     * out.
     */
    private Map<String, Object> getTagMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();


        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<TagInfo> tags = datastore.readAll(TagInfo.class, TagInfo.Field.INTERNAL.isEqualTo(false));
            map.put("total_count", tags.size());
            // Counts tags having at least one data source, not the number of data sources. Three
            // tags where two have sources give 2.
            map.put("datasources_count", tags.stream().filter(tag -> !tag.getDataSources().isEmpty()).count());
            tx.close();
        }

        return map;
    }

    private Map<String, Object> getUserMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The user count is taken as the number of users with an id present.
        map.put("count", datastore.select(UserInfo.Field.ID.count(), UserInfo.Field.ID.exists()).orElse(0L));

        // Counts users where ALLOW_RUN_AS is set at all, whatever its value.
        map.put("count_run_as_aggregator", datastore.select(UserInfo.Field.ALLOW_RUN_AS.count(), UserInfo.Field.ALLOW_RUN_AS.exists()).orElse(0L));

        LdapConfigInfo ldap = datastore.readOne(LdapConfigInfo.class).orElse(null);
        // Bypass counts are reported only when an LDAP config exists and is enabled; otherwise the
        // key is absent.
        if(ldap != null && ldap.isEnabled()) {
            map.put("count_bypass_ldap",
                    datastore.select(UserInfo.Field.BYPASS_LDAP.count(), Query.and(UserInfo.Field.BYPASS_LDAP.exists(), UserInfo.Field.BYPASS_LDAP.isEqualTo(true))).orElse(0L));
        }
        AuthConfigInfo authConfig = datastore.readOne(AuthConfigInfo.class).orElse(null);
        // Present only with an auth config record. It counts users whose
        // PASSWORD_EXPIRATION_DISABLED is stored and false.
        if(authConfig != null) {
            map.put("count_password_expiration",
                    datastore.select(UserInfo.Field.PASSWORD_EXPIRATION_DISABLED.count(), Query.and(UserInfo.Field.PASSWORD_EXPIRATION_DISABLED.exists(), UserInfo.Field.PASSWORD_EXPIRATION_DISABLED.isEqualTo(false))).orElse(0L));
        }
        return map;
    }

    /**
     * Always reports the number of exports, how many are password protected and how many use an
     * alternate location. Size, length and clip statistics are added only when exports exist.
     * Sizes are in MB and times in seconds.
     */
    private Map<String, Object> getExportMetadata() {
        Map<String, Object> exportMap = new LinkedHashMap<>();
        List<ExportInfo> exports = datastore.readAll(ExportInfo.class);
        exportMap.put("count", exports.size());
        exportMap.put("count_protected", exports.stream().filter(e -> e.getPassword().isPresent()).count());
        exportMap.put("count_alternate_location", exports.stream().filter(e -> e.isAlternateLocation()).count());
        // With no exports, only the counts are written: there is nothing to take sizes and
        // durations of (a median of nothing cannot be computed).
        if (exports.isEmpty()) {
            // Returning here keeps the statistics below from running on an empty export list.
            return exportMap;
        }

        // durationOfExport holds one total per export. exportClipDuration holds every clip's
        // length from all exports in one flat list.
        List<Long> durationOfExport = new ArrayList<>();
        List<Long> exportClipDuration = new ArrayList<>();
        long temp = 0;
        for (ExportInfo export : exports) {
            for (ExportClipInfo exportClip : export.getClips()) {
                // temp sums this export's clip lengths and is reset to zero after each export.
                // Clips of 0 to 30,000 ms and 60,000 to 90,000 ms give 60,000 ms, reported as 60
                // seconds.
                temp += exportClip.getEndTime().getMillis() - exportClip.getStartTime().getMillis();
                exportClipDuration.add(exportClip.getEndTime().getMillis() - exportClip.getStartTime().getMillis());
            }
            durationOfExport.add(temp);
            temp = 0;
        }

        /**
         * Export Size
         */
        List<Long> exportSizes = exports.stream().map(e -> e.getSize().orElse(0L)).collect(Collectors.toList());
        // Exports without a size count as 0 bytes, which pulls the minimum, average and median
        // down.
        var exportCountStats = exportSizes.stream().mapToLong(Long::longValue).summaryStatistics();
        exportMap.put("min_size", exportCountStats.getMin()/MB);
        exportMap.put("max_size", exportCountStats.getMax()/MB);
        exportMap.put("avg_size", exportCountStats.getAverage()/MB);
        // Guava's median returns a double. For sizes 1,000,000 and 3,000,000 it is 2,000,000.0,
        // which becomes 2.0 here.
        exportMap.put("median_size", Quantiles.median().compute(exportSizes)/MB);

        /**
         * Export Duration
         */
        var exportDurationStats = durationOfExport.stream().mapToLong(Long::longValue).summaryStatistics();
        // An export's length is the sum of its clips' lengths, not the span from its first clip's
        // start to its last clip's end.
        exportMap.put("min_len_time", exportDurationStats.getMin()/SECONDS);
        exportMap.put("max_len_time", exportDurationStats.getMax()/SECONDS);
        exportMap.put("avg_len_time", exportDurationStats.getAverage()/SECONDS);
        exportMap.put("median_len_time", Quantiles.median().compute(durationOfExport)/SECONDS);

        /**
         * Number of Export Clips
         */
        List<Integer> exportClipNumbers = exports.stream().map(e -> e.getClips().size()).collect(Collectors.toList());
        // Counts how many clips each export has. Min and max are ints; average and median are
        // doubles.
        var exportClipCountStats = exportClipNumbers.stream().mapToInt(Integer::intValue).summaryStatistics();
        Map<String, Object> exportClipMap = new LinkedHashMap<>();
        exportClipMap.put("min_count", exportClipCountStats.getMin());
        exportClipMap.put("max_count", exportClipCountStats.getMax());
        exportClipMap.put("avg_count", exportClipCountStats.getAverage());
        exportClipMap.put("median_count", Quantiles.median().compute(exportClipNumbers));

        /**
         * Duration of Export Clips
         */
        var exportClipDurationStats = exportClipDuration.stream().mapToLong(Long::longValue).summaryStatistics();
        // These figures cover all clips together, regardless of which export they belong to.
        exportClipMap.put("min_len_time", exportClipDurationStats.getMin()/SECONDS);
        exportClipMap.put("max_len_time", exportClipDurationStats.getMax()/SECONDS);
        exportClipMap.put("avg_len_time", exportClipDurationStats.getAverage()/SECONDS);
        exportClipMap.put("median_len_time", Quantiles.median().compute(exportClipDuration)/SECONDS);
        exportMap.put("export_clip_info", exportClipMap);
        return exportMap;
    }

    /**
     * Each section is added only when its config record exists, so any of ldap, smtp, twilio,
     * exports and password_expiration may be missing.
     */
    private Map<String, Object> getSystemConfigMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();

        AuthConfigInfo authConfig = datastore.readOne(AuthConfigInfo.class).orElse(null);
        if(authConfig != null) {
            map.put("password_expiration", Map.of(
                    "enabled", authConfig.isPasswordExpirationEnabled(),
                    "days", authConfig.getPasswordExpiration()
            ));
        }

        LdapConfigInfo ldap = datastore.readOne(LdapConfigInfo.class).orElse(null);
        if(ldap != null) {
            Map<String, Object> temp = new HashMap<>();
            Boolean enabled = ldap.isEnabled();
            temp.put("enabled", enabled);
            // The LDAP detail flags are written only for an enabled LDAP config; a disabled one
            // reports enabled false alone.
            if(enabled) {
                temp.put("two-stage", ldap.isTwoStageBinding());
                temp.put("sso", ldap.isSso());
                temp.put("users/roles", ldap.isLdapUsersAndRoles());
                temp.put("server_tls", ldap.isServerTlsEnabled());
            }
            map.put("ldap", temp);
        }

        SmtpConfigInfo smtp = datastore.readOne(SmtpConfigInfo.class).orElse(null);
        if(smtp != null) {
            Map<String, Object> temp = new HashMap<>();
            // SMTP counts as enabled when a from address is set; there is no separate enabled flag
            // read.
            Boolean enabled = smtp.getFrom().isPresent();
            temp.put("enabled", enabled);
            if(enabled) {
                temp.put("smtps", smtp.isSmtps());
            }
            map.put("smtp", temp);
        }

        TwilioConfigInfo twilio = datastore.readOne(TwilioConfigInfo.class).orElse(null);
        if(twilio != null) {
            map.put("twilio", Map.of("enabled", twilio.isEnabled()));
        }

        ExportConfigInfo exportConfig = datastore.readOne(ExportConfigInfo.class).orElse(null);
        if(exportConfig != null) {
            map.put("exports", Map.of("force_protect", exportConfig.isForceProtect()));
        }


        return map;
    }

    /**
     * Counts bookmarks with LOCK true and LOCK false in two separate queries; an absent result
     * becomes 0.
     */
    private Map<String, Object> getBookmarkMetadata() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("locked_count", datastore.select(BookmarkInfo.Field.ID.count(),
                BookmarkInfo.Field.LOCK.isEqualTo(true)).orElse(0L));
        map.put("unlocked_count", datastore.select(BookmarkInfo.Field.ID.count(),
                BookmarkInfo.Field.LOCK.isEqualTo(false)).orElse(0L));
        return map;
    }
    /**
     * Groups devices into three lists by type family, each built by its own query.
     */
    private Map<String, Object> getDeviceMetadata() {
        Map<String, Object> devices = new LinkedHashMap<>();

        /**
         * Information about the VX servers in the system
         */
        devices.put("vx_servers", getVxDeviceMetadata());

        /**
         * Information about the streaming devices (cameras, encoders, generic)
         */
        devices.put("streaming_devices", getCameraMetadata());

        /**
         * Information about other devices like access controllers, externals, unknowns and monitors
         */
        devices.put("other_devices", getOtherDeviceMetadata());

        return devices;
    }

    /**
     * Returns one single-entry map per type, type to count, in first-seen order. For [MONITOR,
     * EXTERNAL, MONITOR] that is [{MONITOR=2}, {EXTERNAL=1}].
     */
    private List<Object> getOtherDeviceMetadata() {
        List<DeviceTypeEnum> requiredTypes = ImmutableList.of(DeviceTypeEnum.ACCESS_CONTROLLER,
                DeviceTypeEnum.EXTERNAL, DeviceTypeEnum.UNKNOWN, DeviceTypeEnum.MONITOR);
        List<DeviceInfo> devices = datastore.readAll(DeviceInfo.class, DeviceInfo.Field.TYPE.isIn(requiredTypes));
        List<DeviceTypeEnum> deviceTypes = devices.stream().map(d -> d.getType()).collect(Collectors.toList());
        List<DeviceTypeEnum> distinctDeviceTypes = deviceTypes.stream().distinct().collect(Collectors.toList());

        List<Object> otherDevices = new ArrayList<>();

        distinctDeviceTypes.stream().forEach(type -> {
            otherDevices.add(Map.of(
                    type, Collections.frequency(deviceTypes, type)));
        });
        return otherDevices;
    }

    /**
     * One map per server type present, giving its count and the versions of its devices. versions
     * keeps one entry per device, duplicates included, so its length equals count.
     */
    private List<Object> getVxDeviceMetadata() {
        List<DeviceTypeEnum> requiredTypes = ImmutableList.of(DeviceTypeEnum.ACCESORY_SERVER, DeviceTypeEnum.ALL_IN_ONE,
                DeviceTypeEnum.ANALYTIC_SERVER, DeviceTypeEnum.CORE_SERVER, DeviceTypeEnum.MG_SERVER,
                DeviceTypeEnum.RECORDER, DeviceTypeEnum.UI, DeviceTypeEnum.VX_DATABASE);
        List<DeviceInfo> devices = datastore.readAll(DeviceInfo.class, DeviceInfo.Field.TYPE.isIn(requiredTypes));
        List<DeviceTypeEnum> deviceTypes = devices.stream().map(d -> d.getType()).collect(Collectors.toList());
        List<DeviceTypeEnum> distinctDeviceTypes = deviceTypes.stream().distinct().collect(Collectors.toList());

        List<Object> vxSystems = new ArrayList<>();

        for (DeviceTypeEnum type : distinctDeviceTypes) {
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("device_type", type);
            deviceMap.put("count", Collections.frequency(deviceTypes, type));
            deviceMap.put("versions", devices.stream().filter(d -> d.getType().equals(type)).
                    map(d -> d.getVersion()).collect(Collectors.toList()));
            vxSystems.add(deviceMap);
        }
        return vxSystems;
    }

    private List<Object> getCameraMetadata() {
        List<DeviceTypeEnum> requiredTypes = ImmutableList.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER, DeviceTypeEnum.GENERIC);
        List<DeviceInfo> cameras = datastore.readAll(DeviceInfo.class, DeviceInfo.Field.TYPE.isIn(requiredTypes));
        // Vendors are lowercased before deduplication, so Axis and AXIS become one vendor axis. A
        // device with no vendor would fail on toLowerCase.
        List<String> vendors = cameras.stream().map(c -> c.getVendor()).map(String::toLowerCase).distinct().collect(Collectors.toList());

        List<Object> streamingDevices = new ArrayList<>();

        for (String vendor : vendors) {
            // Matching is case-insensitive, so it gathers every spelling that lowercased into this
            // vendor.
            List<DeviceTypeEnum> typesThatBelongToThisVendor = cameras.stream().filter(c -> c.getVendor().equalsIgnoreCase(vendor)).
                    map(d -> d.getType()).distinct().collect(Collectors.toList());
            for(DeviceTypeEnum type : typesThatBelongToThisVendor) {

                // Models are compared case-sensitively, unlike vendors. For one vendor and type
                // with models [M1, M1, M2], the result is [{M1, 2}, {M2, 1}].
                List<String> modelsForThisVendor = cameras.stream().filter(c -> c.getVendor().equalsIgnoreCase(vendor) && c.getType().equals(type)).
                        map(c -> c.getModel()).collect(Collectors.toList());
                List<String> distinctModelsForThisVendor = modelsForThisVendor.stream().distinct().collect(Collectors.toList());

                List<Object> modelList = new ArrayList<>();
                for (String model : distinctModelsForThisVendor) {
                    modelList.add(Map.of("model", model, "count", Collections.frequency(modelsForThisVendor, model)));

                }
                // One entry per vendor and device type pair. A vendor with cameras and encoders
                // therefore appears twice, once per type.
                streamingDevices.add(Map.of("device_type", type, "vendor", vendor, "models", modelList));
            }
        }
        return streamingDevices;
    }

}
