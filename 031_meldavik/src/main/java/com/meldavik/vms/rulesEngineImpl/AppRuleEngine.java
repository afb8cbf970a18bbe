/*
 * Connects stored events and rules to a Drools-based rule engine and keeps the engine's rule set
 * in step with the rules and time tables in the data store. At start it reads every rule that has
 * a script, translates each into the matcher's SimpleRule model and applies them. Database hooks
 * then publish change notifications on a cluster topic; the registered listener records the
 * affected rule ids in two pending sets. A signal thread drains those sets, rereads the rules and
 * applies updates and deletions in one batch. Events enter through notify, which submits only
 * initial events, and convert turns each into a RuleEngineEvent.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.business.api.RuleEngineConstants;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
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
import com.meldavik.vms.vxs.db.types.EventInfo;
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
public class AppRuleEngine extends DroolsRuleEngine<EventInfo> implements SerenityEventNotifier, RuleProvider {

    private static final String UPDATE_TOPIC_NAME = "RulesDataModelUpdates";
    private static final Logger LOG = LoggerFactory.getLogger(AppRuleEngine.class);
    private static final ZoneId UTC = DateTimeZone.UTC.toTimeZone().toZoneId();
    /**
     * Maps stored resource types to the matcher's types; the static block requires its key set to
     * equal RuleEngineConstants.SUPPORTED_SOURCE_REF_TYPES exactly.
     */
    private static final Map<ResourceTypeEnum, SimpleResourceType> typeMap;
    /**
     * Maps the event property that names a situation's source to the matcher type; several keys
     * share a type, so ALARM_INPUT_ID and ALARM_ID both give AlarmInput, and RELAY_OUTPUT_ID and
     * RELAY_ID both give RelayOutput.
     */
    private static final Map<EventPropertyKey, SimpleResourceType> srcPropertyMap;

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

        // Throwing inside a static initializer makes the class fail to load, so a mismatch stops
        // the engine before any instance exists.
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
     * Links each time table id to the rules that use it, so a time table change can re-translate
     * those rules; translateRule adds to it and handleTimeTableUpdate reads it.
     */
    private ListMultimap<String, String> timeTableIdToRuleIds = ArrayListMultimap.create();
    private DataStore dataStore;
    private TimeTableDbHook timeTableDbHook = new TimeTableDbHook();
    private RulesDbHook rulesDbHook = new RulesDbHook();
    private Cluster cluster;
    /**
     * Pending rule ids to reread; a set, so repeated notifications for one id before the next
     * drain cause one reread.
     */
    private Set<String> insertedOrUpdatedRuleIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Pending rule ids to remove from the engine, drained together with the update set by
     * updateRules.
     */
    private Set<String> deletedRuleIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Runs updateRules on its own thread each time it is signalled, so several notifications can
     * be applied as one batch.
     */
    private SignalThread rulesUpdater = new SignalThread("RulesUpdater", this::updateRules);

    @Inject
    public AppRuleEngine(
        DroolsRulesMatcher ruleMatcher,
        RuleEngineEventTasksExecutor<ActionEngineResult> executor,
        DroolsExpressionGenerator droolsExpressionGenerator,
        TagOracle tagOracle,
        DataStore dataStore,
        Cluster cluster
    ) {
        // The cached pool is handed to the base class and is what getExecutorService returns;
        // handleUpdateMessage runs its work on it and stop shuts it down.
        super(ruleMatcher, executor, droolsExpressionGenerator, tagOracle, Executors.newCachedThreadPool());
        this.dataStore = dataStore;
        this.cluster = cluster;
    }

    /**
     * Publishes a TIME_TABLE notification carrying only the table id; no operation is set because
     * handleTimeTableUpdate ignores it.
     */
    private class TimeTableDbHook implements DbHook<TimeTableInfo> {

        @Override
        public void postUpdate(TimeTableInfo original, TimeTableInfo modified) {
            cluster.publishMessage(
                    UPDATE_TOPIC_NAME,
                    RulesUpdateNotification
                            .builder()
                            .type(ResourceTypeEnum.TIME_TABLE)
                            .id(modified.getId())
                            .build()
            );
        }

        @Override
        public void postRemove(TimeTableInfo entity) {
            cluster.publishMessage(
                    UPDATE_TOPIC_NAME,
                    RulesUpdateNotification
                            .builder()
                            .type(ResourceTypeEnum.TIME_TABLE)
                            .id(entity.getId())
                            .build()
            );
        }

    }

    /**
     * Publishes a RULE notification for each change; only removal sets DELETE, and
     * handleRuleUpdate treats any other operation, including none, as insert-or-update.
     */
    private class RulesDbHook implements DbHook<RuleInfo> {

        @Override
        public void postInsert(RuleInfo entity) {
            cluster.publishMessage(
                    UPDATE_TOPIC_NAME,
                    RulesUpdateNotification
                            .builder()
                            .type(ResourceTypeEnum.RULE)
                            .id(entity.getId())
                            .build()
            );
        }

        @Override
        public void postUpdate(RuleInfo original, RuleInfo modified) {
            cluster.publishMessage(
                    UPDATE_TOPIC_NAME,
                    RulesUpdateNotification
                            .builder()
                            .type(ResourceTypeEnum.RULE)
                            .id(original.getId())
                            .build()
            );
        }

        @Override
        public void postRemove(RuleInfo entity) {
            cluster.publishMessage(
                    UPDATE_TOPIC_NAME,
                    RulesUpdateNotification
                            .builder()
                            .type(ResourceTypeEnum.RULE)
                            .id(entity.getId())
                            .operation(CrudOperationEnum.DELETE)
                            .build()
            );
        }
    }

    @Activate
    public void start() {
        // Initial load: every rule with a script is translated inside a read-only block, which
        // also fills timeTableIdToRuleIds.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            List<RuleInfo> rules = dataStore.readAll(RuleInfo.class, RuleInfo.Field.SCRIPT.exists());
            List<SimpleRule> translatedRules = rules.stream().map(this::translateRule).collect(Collectors.toList());
            // release the read block before applying the rules
            rx.close();
            // No deletions are passed at startup, only the full set of translated rules.
            apply(translatedRules, Collections.emptyList());
        }
        // Hooks and the message listener are registered only after the initial rules have been
        // applied.
        dataStore.registerDbHook(RuleInfo.class, rulesDbHook);
        dataStore.registerDbHook(TimeTableInfo.class, timeTableDbHook);
        cluster.registerMessageListener(
                UPDATE_TOPIC_NAME,
                RulesUpdateNotification.class,
                (message, local) -> this.handleUpdateMessage((RulesUpdateNotification) message, local)
        );
        // Started last, once the listener that signals it is in place.
        rulesUpdater.startAsync();
    }

    @Deactivate
    public void stop() {
        dataStore.unregisterDbHook(RuleInfo.class, rulesDbHook);
        dataStore.unregisterDbHook(TimeTableInfo.class, timeTableDbHook);
        // shutdownNow interrupts running message-handling tasks and discards queued ones.
        this.getExecutorService().shutdownNow();
        rulesUpdater.stopAsync();
    }

    /**
     * Moves the work off the listener thread onto the executor; recording the ids there and then
     * signalling the updater means the engine itself is only changed on the updater thread.
     */
    private void handleUpdateMessage(RulesUpdateNotification notification, boolean local) {
        this.getExecutorService().execute((RunnableWithCatch) () -> {
            switch (notification.getType()) {
                case TIME_TABLE:
                    handleTimeTableUpdate(notification.getOperation(), notification.getId());
                    break;
                case RULE:
                    handleRuleUpdate(notification.getOperation(), notification.getId());
                    break;
            }
            // Signalled for every message type; if nothing was recorded, updateRules returns at
            // once because both pending sets are empty.
            rulesUpdater.signal();
        });
    }

    /**
     * Drains both pending sets, rereads the updated ids that still have a script and applies
     * updates and deletions together. With updates {a, b} and deletion [c] it logs "2 updates, 1
     * deletions"; the counts are the drained ids, not the rules read back.
     */
    private synchronized void updateRules() {
        Set<String> rulesToUpdate = CollectionUtils.drainTo(insertedOrUpdatedRuleIds, new HashSet<>());
        List<String> rulesToDelete = CollectionUtils.drainTo(deletedRuleIds, new ArrayList<>());
        if (rulesToUpdate.isEmpty() && rulesToDelete.isEmpty()) {
            return;
        }
        // The query keeps only rules with a script, so an updated id whose script is absent is not
        // passed to apply.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            List<RuleInfo> rules = dataStore.readAll(
                    RuleInfo.class,
                    Query.and(RuleInfo.Field.ID.isIn(rulesToUpdate), RuleInfo.Field.SCRIPT.exists())
            );
            List<SimpleRule> translatedRules = rules.stream().map(this::translateRule).collect(Collectors.toList());
            LOG.info("Updating rules: {} updates, {} deletions", rulesToUpdate.size(), rulesToDelete.size());
            apply(translatedRules, rulesToDelete);
        }
    }

    /**
     * Only an explicit DELETE goes to the deletion set; every other operation, including null,
     * marks the rule for rereading.
     */
    private synchronized void handleRuleUpdate(CrudOperationEnum operation, String id) {
        if (operation == CrudOperationEnum.DELETE) {
            deletedRuleIds.add(id);
        } else {
            insertedOrUpdatedRuleIds.add(id);
        }
    }

    /**
     * The operation is ignored: any change or removal of a table rereads every rule linked to it.
     * Guava's ListMultimap.get returns an empty list for an unknown id, so such a table adds
     * nothing.
     */
    private synchronized void handleTimeTableUpdate(CrudOperationEnum operation, String id) {
        List<String> ruleIds = timeTableIdToRuleIds.get(id);
        insertedOrUpdatedRuleIds.addAll(ruleIds);
    }

    @Override
    protected RuleEngineEvent convert(EventInfo ev) {
        DateTime eventTime = ev.getEventTime();
        Instant instant = Instant.ofEpochMilli(eventTime.getMillis());
        return new RuleEngineEvent(
            ev.getSituation().get().getType(),
            ev.getSourceId(),
            ev.getSourceUserName().orElse(null),
            ev.getGeneratorId().orElse(null),
            ev.getEventProperties(),
            ZonedDateTime.ofInstant(instant, UTC),
            LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
        );
    }

    /**
     * Only events flagged as initial are submitted to the engine; others are logged at debug level
     * and dropped.
     */
    public void notify(EventInfo event) {
        LOG.debug("Notified {}", event);
        if (event.isInitial()) {
            submit(event);
        }
    }

    /**
     * Records the time table links before building the rule; always-active rules are not linked,
     * so their time table changes trigger no reread.
     */
    private SimpleRule translateRule(RuleInfo rule) {
        if (!rule.isAlwaysActive()) {
            rule.getTimeTables().forEach(table -> {
                // ArrayListMultimap keeps duplicate pairs, so without this check each
                // re-translation of the same rule would add the pair again.
                if (!timeTableIdToRuleIds.containsEntry(table.getId(), rule.getId())) {
                    timeTableIdToRuleIds.put(table.getId(), rule.getId());
                }
            });
        }
        return new SimpleRule(
                rule.getId(),
                rule.isEnabled(),
                translateTimes(rule.getTimeTables(), rule.isAlwaysActive()),
                translateTriggers(rule.getTriggers())
        );
    }

    /**
     * Triggers without a situation type are dropped; each remaining trigger becomes one
     * SimpleTrigger, and collecting into a set merges equal ones.
     */
    private Set<SimpleTrigger> translateTriggers(Set<RuleTriggerInfo> triggers) {
        return triggers
                .stream()
                .filter(trigger -> trigger.getSituationType().isPresent())
                .map(
                        trigger -> new SimpleTrigger(
                            translateSituation(trigger.getSituationType().get()),
                            translateSourceRefs(trigger)
                        )
                )
                .collect(Collectors.toSet());
    }
    /**
     * Returns one ref marked true for resource types present in typeMap and null for any other
     * type; getResourceId().get() throws if a mapped trigger has no resource id.
     */
    private Set<SimpleRef> translateSourceRefs(RuleTriggerInfo trigger) {
        SimpleResourceType simpleType = typeMap.get(trigger.getResourceType());
        if (simpleType != null) {
            return Collections.singleton(
                    new SimpleRef(
                            simpleType,
                            trigger.getResourceId().get(),
                            true
                    )
            );
        }
        return null;
    }

    /**
     * Parses the situation name and, when its source property is in srcPropertyMap, attaches that
     * type and the property's toString. A name that does not parse, has no source property, or has
     * an unmapped one yields a situation with null type and property.
     */
    private SimpleSituation translateSituation(String string) {
        return  InternalSituationTypeEnum
                .fromString(string)
                .filter(type -> type.getSourceServicePropertyId().isPresent())
                .map(type -> type.getSourceServicePropertyId().get())
                .filter(srcPropertyMap::containsKey)
                .map(srcPropId -> new SimpleSituation(string, srcPropertyMap.get(srcPropId), srcPropId.toString()))
                .orElseGet(() -> new SimpleSituation(string, null, null));
    }

    /**
     * Returns null for always-active rules; otherwise each table becomes a SimpleTimeTable whose
     * missing start or end date is null.
     */
    private Set<SimpleTimeTable> translateTimes(Set<TimeTableInfo> timeTables, boolean isAlwaysActive) {
        if (isAlwaysActive) {
            return null;
        }
        return timeTables
                .stream()
                .map(
                        table -> new SimpleTimeTable(
                                table.getStartDate().map(this::getInstant).orElse(null),
                                table.getEndDate().map(this::getInstant).orElse(null),
                                translateRanges(table)
                        )
                ).collect(Collectors.toSet());
    }

    private Instant getInstant(DateTime date) {
        return Instant.ofEpochMilli(date.getMillis());
    }

    private Set<SimpleTimeRange> translateRanges(TimeTableInfo table) {
        return table
                .getWeeklyTimeRanges()
                .stream()
                .map(this::translateRange)
                .collect(Collectors.toSet());
    }

    /**
     * Dividing millis of day by 1000 drops the fraction: 08:30:15.750 is 30615750 ms, giving 30615
     * s, which is 08:30:15.
     */
    private SimpleTimeRange translateRange(TimeRangeInfo range) {
        return new SimpleTimeRange(
                range.getDay().toJavaDayOfWeek(),
                LocalTime.ofSecondOfDay(range.getStartTime().getMillisOfDay() / 1000),
                LocalTime.ofSecondOfDay(range.getEndTime().getMillisOfDay() / 1000)
        );
    }

    @Override
    public List<Rule> getRules(Set<String> ruleIds) {
        List<Rule> rules = new ArrayList<>();
        dataStore
                .readAll(
                        RuleInfo.class,
                        Query.and(RuleInfo.Field.ID.isIn(ruleIds), RuleInfo.Field.SCRIPT.exists())
                )
                .forEach(
                    rule -> rules.add(new Rule(rule.getId(), rule.getName().orElse("[unnamed]"), rule.getScript().get()))
                );
        return rules;
    }

    @PristineCleaning
    public void waitForRulesEngineToGetUpdated() throws Exception {
        rulesUpdater.signal();
        rulesUpdater.waitForCompletion(15, TimeUnit.SECONDS);
    }
}
