/*
 * Keeps the inherited Drools matcher loaded with every stored rule that has a script, turning each
 * rule's triggers, situations and time tables into matcher types. Inserts, updates and removals of
 * rules and time tables are published on a cluster topic. Each received message queues rule ids in
 * concurrent sets and wakes the RulesUpdater thread, which drains the sets, re-reads those rules
 * and applies them in one batch. Renamed resources go through the same thread: their triggers are
 * rewritten in the store, and the affected rule ids are published for reload. Initial events
 * passed to notify are converted and submitted to the matcher.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.RuleEngineConstants;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.rulesEngine.RuleProvider;
import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.RuleEngineEventTasksExecutor;
import com.meldavik.vms.rulesMatcher.SimpleRef;
import com.meldavik.vms.rulesMatcher.SimpleResourceType;
import com.meldavik.vms.rulesMatcher.SimpleRule;
import com.meldavik.vms.rulesMatcher.SimpleSituation;
import com.meldavik.vms.rulesMatcher.SimpleTimeRange;
import com.meldavik.vms.rulesMatcher.SimpleTimeTable;
import com.meldavik.vms.rulesMatcher.SimpleTrigger;
import com.meldavik.vms.rulesMatcher.drools.DroolsExpressionGenerator;
import com.meldavik.vms.rulesMatcher.drools.DroolsRuleEngine;
import com.meldavik.vms.rulesMatcher.drools.DroolsRulesMatcher;
import com.meldavik.vms.rulesMatcher.drools.TagOracle;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.RuleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AppRuleEngine extends DroolsRuleEngine<EventInfo> implements SerenityEventNotifier, RuleProvider,
    DeviceReplacementHelper {

    /**
     * The same topic is both published to and listened on, so every node that receives a message
     * queues its own reload.
     */
    private static final String UPDATE_TOPIC_NAME = "RulesDataModelUpdates";

    private static final Logger LOG = LoggerFactory.getLogger(AppRuleEngine.class);
    /**
     * UTC as a java.time zone, reached from the Joda zone through java.util.TimeZone, so that
     * event times use the same zone as the Joda values.
     */
    private static final ZoneId UTC = DateTimeZone.UTC.toTimeZone().toZoneId();
    /**
     * Maps a trigger's resource type to the matcher's type; a trigger whose type has no entry here
     * gets no source reference.
     */
    private static final Map<ResourceTypeEnum, SimpleResourceType> typeMap;
    /**
     * For each situation's source property, the matcher type of the id it carries; two keys lead
     * to AlarmInput and two to RelayOutput.
     */
    private static final Map<EventPropertyKey, SimpleResourceType> srcPropertyMap;

    /**
     * Filled by translateRule and read by handleTimeTableUpdate, so that a change to a time table
     * reloads each rule that uses it; entries are only ever added.
     */
    private ListMultimap<String, String> timeTableIdToRuleIds = ArrayListMultimap.create();
    private DataStore dataStore;

    static {
        ImmutableMap.Builder<ResourceTypeEnum, SimpleResourceType> builder = ImmutableMap.builder();
        builder.put(ResourceTypeEnum.DEVICE, SimpleResourceType.Device);
        builder.put(ResourceTypeEnum.DATA_SOURCE, SimpleResourceType.DataSource);
        builder.put(ResourceTypeEnum.DATA_STORAGE, SimpleResourceType.DataStorage);
        builder.put(ResourceTypeEnum.TAG, SimpleResourceType.Tag);
        builder.put(ResourceTypeEnum.ALARM_INPUT, SimpleResourceType.AlarmInput);
        builder.put(ResourceTypeEnum.RELAY_OUTPUT, SimpleResourceType.RelayOutput);
        builder.put(ResourceTypeEnum.MONITOR, SimpleResourceType.Monitor);
        typeMap = builder.build();

        // Throwing here fails class initialisation, so adding a supported type without mapping it
        // stops the engine from loading at all.
        if (!typeMap.keySet().equals(RuleEngineConstants.SUPPORTED_SOURCE_REF_TYPES)) {
            throw new RuntimeException("Can't start rule engine - supported types have changed");
        }

        ImmutableMap.Builder<EventPropertyKey, SimpleResourceType> srcPropBuilder = ImmutableMap.builder();
        srcPropBuilder.put(EventPropertyKey.DEVICE_ID, SimpleResourceType.Device);
        srcPropBuilder.put(EventPropertyKey.DATA_SOURCE_ID, SimpleResourceType.DataSource);
        srcPropBuilder.put(EventPropertyKey.DATA_STORAGE_ID, SimpleResourceType.DataStorage);
        srcPropBuilder.put(EventPropertyKey.ALARM_INPUT_ID, SimpleResourceType.AlarmInput);
        srcPropBuilder.put(EventPropertyKey.ALARM_ID, SimpleResourceType.AlarmInput);
        srcPropBuilder.put(EventPropertyKey.RELAY_OUTPUT_ID, SimpleResourceType.RelayOutput);
        srcPropBuilder.put(EventPropertyKey.RELAY_ID, SimpleResourceType.RelayOutput);
        srcPropBuilder.put(EventPropertyKey.MONITOR_ID, SimpleResourceType.Monitor);
        srcPropertyMap = srcPropBuilder.build();
    }

    /**
     * A queued rename of a resource id; without equals or hashCode, two identical renames are both
     * kept in the set.
     */
    private class IdChange {
        ResourceTypeEnum type;
        String oldId;
        String newId;

        IdChange(ResourceTypeEnum type, String oldId, String newId)
        {
            this.type = type;
            this.oldId = oldId;
            this.newId = newId;
        }
    }

    @Inject
    public AppRuleEngine(DroolsRulesMatcher ruleMatcher,
            RuleEngineEventTasksExecutor<ActionEngineResult> executor,
            DroolsExpressionGenerator droolsExpressionGenerator, TagOracle tagOracle, DataStore dataStore,
            Cluster cluster) {

        // The cached pool becomes the base class's executor, which runs update messages here and
        // is shut down in stop.
        super(ruleMatcher, executor, droolsExpressionGenerator, tagOracle, Executors.newCachedThreadPool());
        this.dataStore = dataStore;
        this.cluster = cluster;
    }

    /**
     * Publishes on update and remove but not on insert; the notification carries no operation, so
     * receivers handle both cases alike.
     */
    private class TimeTableDbHook implements DbHook<TimeTableInfo> {

        @Override
        public void postUpdate(TimeTableInfo original, TimeTableInfo modified) {
            cluster.publishMessage(UPDATE_TOPIC_NAME, RulesUpdateNotification.builder().type(
                ResourceTypeEnum.TIME_TABLE).id(modified.getId()).build());
        }

        @Override
        public void postRemove(TimeTableInfo entity) {
            cluster.publishMessage(UPDATE_TOPIC_NAME, RulesUpdateNotification.builder().type(
                ResourceTypeEnum.TIME_TABLE).id(entity.getId()).build());
        }
    }

    /**
     * Insert and update publish without an operation, which queues the id for reload; remove sets
     * DELETE, so receivers queue it for deletion instead.
     */
    private class RulesDbHook implements DbHook<RuleInfo> {

        @Override
        public void postInsert(RuleInfo entity) {
            cluster.publishMessage(
                UPDATE_TOPIC_NAME,
                RulesUpdateNotification.builder().type(
                    ResourceTypeEnum.RULE).id(entity.getId()).build());
        }

        @Override
        public void postUpdate(RuleInfo original, RuleInfo modified) {
            cluster.publishMessage(
                UPDATE_TOPIC_NAME,
                RulesUpdateNotification.builder().type(
                    ResourceTypeEnum.RULE).id(original.getId()).build());
        }

        @Override
        public void postRemove(RuleInfo entity) {
            cluster.publishMessage(
                UPDATE_TOPIC_NAME,
                RulesUpdateNotification.builder().type(ResourceTypeEnum.RULE).id(entity.getId()).
                operation(CrudOperationEnum.DELETE).build());
        }
    }

    /**
     * These hook instances are kept in fields so that stop unregisters the same objects that start
     * registered.
     */
    private TimeTableDbHook timeTableDbHook = new TimeTableDbHook();
    private RulesDbHook rulesDbHook = new RulesDbHook();
    /**
     * Built in field initialisers, but the hooks only reach idChanges and rulesUpdater when they
     * fire, after construction is done.
     */
    private DbHook<DeviceInfo> deviceDbHook = makeIdChangeHook(DeviceInfo.class, ResourceTypeEnum.DEVICE);
    private DbHook<DataSourceInfo> dataSourceDbHook = makeIdChangeHook(DataSourceInfo.class, ResourceTypeEnum.DATA_SOURCE);
    private DbHook<AlarmInputInfo> alarmDbHook = makeIdChangeHook(AlarmInputInfo.class, ResourceTypeEnum.ALARM_INPUT);
    private DbHook<RelayOutputInfo> relayDbHook = makeIdChangeHook(RelayOutputInfo.class, ResourceTypeEnum.RELAY_OUTPUT);

    private Cluster cluster;

    /**
     * Pending work from message handlers and hooks; updateRules drains all three sets on the
     * RulesUpdater thread.
     */
    private Set<String> insertedOrUpdatedRuleIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Set<String> deletedRuleIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Set<IdChange> idChanges = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Runs updateRules when signalled; every queued change is followed by a signal.
     */
    private SignalThread rulesUpdater = new SignalThread("RulesUpdater", this::updateRules);

    @Activate
    public void start() {
        // Translation happens inside the read block because it walks each rule's time tables and
        // triggers.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {

            List<RuleInfo> rules = dataStore.readAll(RuleInfo.class,
                RuleInfo.Field.SCRIPT.exists());

            List<SimpleRule> translatedRules = rules.stream().map(this::translateRule).collect(Collectors.toList());

            // Closed before apply, so rebuilding the matcher does not hold the read block; nothing
            // is deleted on the first load.
            rx.close();

            apply(translatedRules, Collections.emptyList());
        }

        // Hooks and the listener are registered only after the initial load has been applied.
        dataStore.registerDbHook(RuleInfo.class, rulesDbHook);
        dataStore.registerDbHook(TimeTableInfo.class, timeTableDbHook);

        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
        dataStore.registerDbHook(AlarmInputInfo.class, alarmDbHook);
        dataStore.registerDbHook(RelayOutputInfo.class, relayDbHook);

        cluster.registerMessageListener(UPDATE_TOPIC_NAME, RulesUpdateNotification.class,
            (notification, local) -> handleUpdateMessage(notification, local));

        rulesUpdater.startAsync();
    }

    @Deactivate
    public void stop() {
        dataStore.unregisterDbHook(RuleInfo.class, rulesDbHook);
        dataStore.unregisterDbHook(TimeTableInfo.class, timeTableDbHook);

        dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.unregisterDbHook(DataSourceInfo.class, dataSourceDbHook);
        dataStore.unregisterDbHook(AlarmInputInfo.class, alarmDbHook);
        dataStore.unregisterDbHook(RelayOutputInfo.class, relayDbHook);

        // shutdownNow interrupts running message tasks and discards any that have not yet started.
        getExecutorService().shutdownNow();

        rulesUpdater.stopAsync();
    }

    /**
     * Queues the change on the executor, not on the cluster thread, and signals the updater
     * afterwards, so a burst of messages can be applied in one pass; the local flag is ignored.
     */
    private void handleUpdateMessage(RulesUpdateNotification notification, boolean local) {
        getExecutorService().execute((RunnableWithCatch) () -> {
            switch (notification.getType()) {
                case TIME_TABLE:
                    handleTimeTableUpdate(notification.getOperation(), notification.getId());
                    break;
                case RULE:
                    handleRuleUpdate(notification.getOperation(), notification.getId());
                    break;
                case RULES:
                    handleMultiRuleUpdate(notification.getId());
                    break;
                default:
                    break;
            }

            rulesUpdater.signal();
        });
    }

    /**
     * Reacts only to an update that changes the entity's id; the rename is queued instead of
     * applied inside the database hook.
     */
    private <T extends EntityWithId> DbHook<T> makeIdChangeHook(Class<T> clazz, ResourceTypeEnum type)
    {
        return new DbHook<T>() {
            @Override
            public void postUpdate(T original, T modified) {
                if (!original.getId().equals(modified.getId())) {
                    AppRuleEngine.this.idChanges.add(new IdChange(type, original.getId(), modified.getId()));
                    AppRuleEngine.this.rulesUpdater.signal();
                }
            }
        };
    }

    /**
     * Inside one read-write transaction, points every trigger with the old id and this type at the
     * new id. It then publishes the parent rule ids as one comma-joined RULES message, so all
     * nodes reload them. For example, triggers on device d1 in rules r1 and r2 give "r1,r2". A
     * rule with two such triggers appears twice, which collapses when the ids are queued into a
     * set.
     */
    private void processIdChange(ResourceTypeEnum type, String oldId, String newId)
    {
        List<String> ruleIds = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            List<RuleTriggerInfo> triggers = dataStore.readAll(RuleTriggerInfo.class, Query.and(RuleTriggerInfo.Field.RESOURCE_ID.isEqualTo(oldId),
                    RuleTriggerInfo.Field.RESOURCE_TYPE.isEqualTo(type)));

            for (RuleTriggerInfo trigger : triggers) {
                ruleIds.add(trigger.getParent().getId());
                trigger.setResourceId(newId);
            }

            tx.commit();
        }

        // Nothing is published when no trigger referred to the old id.
        if (!ruleIds.isEmpty()) {
            RulesUpdateNotification notification = RulesUpdateNotification.builder().type(
                    ResourceTypeEnum.RULES).id(Joiner.on(',').join(ruleIds)).build();

            cluster.publishMessage(UPDATE_TOPIC_NAME, notification);
        }
    }

    /**
     * Synchronized with the handle methods, so ids cannot be queued while a batch is drained.
     * Renames are handled first but do not reload rules directly: the RULES message they publish
     * queues ids and signals again, so the reload happens on a later run. It returns early when
     * nothing is queued.
     */
    private synchronized void updateRules()
    {
        Set<String> rulesToUpdate = CollectionUtils.drainTo(insertedOrUpdatedRuleIds, new HashSet<>());
        List<String> rulesToDelete = CollectionUtils.drainTo(deletedRuleIds, new ArrayList<>());
        List<IdChange> idsToUpdate = CollectionUtils.drainTo(idChanges, new ArrayList<>());

        for (IdChange idChange : idsToUpdate)
        {
            processIdChange(idChange.type, idChange.oldId, idChange.newId);
        }

        if (rulesToUpdate.isEmpty() && rulesToDelete.isEmpty())
        {
            return;
        }

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            // An id whose rule no longer exists or has no script yields no rule here, and it is
            // not passed on as a deletion either.
            List<RuleInfo> rules = dataStore.readAll(RuleInfo.class,
                Query.and(RuleInfo.Field.ID.isIn(rulesToUpdate), RuleInfo.Field.SCRIPT.exists()));

            List<SimpleRule> translatedRules = rules.stream().map(this::translateRule).collect(Collectors.toList());

            LOG.info("Updating rules: {} updates, {} deletions", rulesToUpdate.size(), rulesToDelete.size());

            apply(translatedRules, rulesToDelete);
        }
    }

    /**
     * Splits a RULES notification back into ids; for example "r1,r2" queues r1 and r2.
     */
    private synchronized void handleMultiRuleUpdate(String ids) {
        insertedOrUpdatedRuleIds.addAll(Splitter.on(',').splitToList(ids));
    }

    private synchronized void handleRuleUpdate(CrudOperationEnum operation, String id) {
        if (operation == CrudOperationEnum.DELETE) {
            deletedRuleIds.add(id);
        }
        else {
            insertedOrUpdatedRuleIds.add(id);
        }
    }

    /**
     * The operation is ignored. Guava's get returns an empty list for a table with no linked
     * rules, so such a table queues nothing.
     */
    private synchronized void handleTimeTableUpdate(CrudOperationEnum operation, String id) {
        List<String> ruleIds = timeTableIdToRuleIds.get(id);
        insertedOrUpdatedRuleIds.addAll(ruleIds);
    }

    /**
     * Throws if the event has no situation. The time is passed twice: as a UTC ZonedDateTime, and
     * as a LocalDateTime in the JVM's default zone. For example, epoch millis 0 on a JVM set to
     * UTC+1 gives 1970-01-01T00:00Z and 1970-01-01T01:00.
     */
    @Override
    protected RuleEngineEvent convert(EventInfo ev) {
        DateTime eventTime = ev.getEventTime();
        Instant instant = Instant.ofEpochMilli(eventTime.getMillis());

        return new RuleEngineEvent(
            (ev.getSituation().get()).getType(),
            ev.getSourceId(),
            ev.getSourceUserName().orElse(null),
            ev.getGeneratorId().orElse(null),
            ev.getEventProperties(),
            ZonedDateTime.ofInstant(instant, UTC),
            LocalDateTime.ofInstant(instant, ZoneId.systemDefault()));
    }

    /**
     * Only initial events reach the matcher; all others are logged and dropped.
     */
    @Override
    public void notify(EventInfo event) {
        LOG.debug("Notified {}", event);
        if (event.isInitial()) {
            submit(event);
        }
    }

    /**
     * Records the links from time tables to this rule only when the rule is not always active, and
     * skips links already present so each pair is stored once.
     */
    private SimpleRule translateRule(RuleInfo rule) {
        if (!rule.isAlwaysActive()) {
            rule.getTimeTables().forEach(table -> {
                if (!timeTableIdToRuleIds.containsEntry(table.getId(), rule.getId())) {
                    timeTableIdToRuleIds.put(table.getId(), rule.getId());
                }
            });
        }

        return new SimpleRule(rule.getId(), rule.isEnabled(),
            translateTimes(rule.getTimeTables(), rule.isAlwaysActive()), translateTriggers(rule.getTriggers()));
    }

    /**
     * Triggers without a situation type are left out.
     */
    private Set<SimpleTrigger> translateTriggers(Set<RuleTriggerInfo> triggers) {
        return triggers.stream()
            .filter(trigger -> trigger.getSituationType().isPresent())
            .map(trigger -> new SimpleTrigger(
                translateSituation(trigger.getSituationType().get()),
                translateSourceRefs(trigger)))
            .collect(Collectors.toSet());
    }

    /**
     * A mapped type gives one reference built from the trigger's resource id, and get throws if
     * that id is absent. An unmapped type gives null, not an empty set.
     */
    private Set<SimpleRef> translateSourceRefs(RuleTriggerInfo trigger) {
        SimpleResourceType simpleType = typeMap.get(trigger.getResourceType());
        if (simpleType != null) {
            return Collections.singleton(new SimpleRef(simpleType, trigger.getResourceId().get(), true));
        }
        else {
            return null;
        }
    }

    /**
     * When the situation parses to a type whose source property is in srcPropertyMap, the matcher
     * learns which resource type that property identifies and the property's name. An unknown
     * string, or a type with no mapped property, gives null for both.
     */
    private SimpleSituation translateSituation(String string) {

        return InternalSituationTypeEnum.fromString(string)
            .filter(type -> type.getSourceServicePropertyId().isPresent())
            .map(type -> type.getSourceServicePropertyId().get())
            .filter(srcPropId -> srcPropertyMap.containsKey(srcPropId))
            .map(srcPropId -> new SimpleSituation(string, srcPropertyMap.get(srcPropId), srcPropId.toString()))
            .orElseGet(() -> new SimpleSituation(string, null, null));
    }

    /**
     * Returns null, not an empty set, for an always-active rule; a table with no start or end date
     * passes null for that bound.
     */
    private Set<SimpleTimeTable> translateTimes(Set<TimeTableInfo> timeTables, boolean isAlwaysActive) {
        if (isAlwaysActive) {
            return null;
        }

        return timeTables.stream()
            .map(table -> new SimpleTimeTable(
                table.getStartDate().map(this::getInstant).orElse(null),
                table.getEndDate().map(this::getInstant).orElse(null),
                translateRanges(table)))
            .collect(Collectors.toSet());
    }

    private Instant getInstant(DateTime date) {
        return Instant.ofEpochMilli(date.getMillis());
    }

    private Set<SimpleTimeRange> translateRanges(TimeTableInfo table) {
        return table.getWeeklyTimeRanges().stream().map(this::translateRange).collect(Collectors.toSet());
    }

    /**
     * Dividing by 1000 drops milliseconds: 09:30:15.750 is 34215750 ms, which becomes second
     * 34215, that is 09:30:15.
     */
    private SimpleTimeRange translateRange(TimeRangeInfo range) {
        return new SimpleTimeRange(range.getDay().toJavaDayOfWeek(),
            LocalTime.ofSecondOfDay(range.getStartTime().getMillisOfDay() / 1000),
            LocalTime.ofSecondOfDay(range.getEndTime().getMillisOfDay() / 1000));
    }

    /**
     * Reads only rules that have a script, which is why get on the script has a value. A rule
     * without a name is given the name "[unnamed]".
     */
    @Override
    public List<Rule> getRules(Set<String> ruleIds) {
        List<Rule> rules = new ArrayList<>();
        dataStore.readAll(RuleInfo.class, Query.and(RuleInfo.Field.ID.isIn(ruleIds), RuleInfo.Field.SCRIPT.exists()))
            .forEach(rule -> rules.add(new Rule(rule.getId(), rule.getName().orElse("[unnamed]"), rule.getScript().get())));
        return rules;
    }

    /**
     * Wakes the updater even when nothing is queued, then waits up to 15 seconds for it to finish.
     */
    @PristineCleaning
    public void waitForRulesEngineToGetUpdated() throws Exception {

        rulesUpdater.signal();
        rulesUpdater.waitForCompletion(15, TimeUnit.SECONDS);
    }

    /**
     * Queues the device rename and wakes the updater; the request and dataSourceIdMapping are not
     * used.
     */
    @Override
    public void onCameraReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {

        // Only the camera ID changes; all data source IDs (etc) remain the same
        idChanges.add(new IdChange(ResourceTypeEnum.DEVICE, cameraBeingReplaced.getId(), replacementCamera.getId()));
        rulesUpdater.signal();
    }
}
