/*
 * Manages one schedule: the data sources that pass its type filter, one ScheduleTriggerWidget per
 * trigger id, and the fan-out of trigger output into RecordActionEvents on the
 * INTERNAL_DATA_SOURCE topic. onScheduleUpdate runs in a fixed order: delete vanished triggers,
 * filter the new data sources, unlink and end removed ones, preUpdate existing triggers, swap in
 * the new state, update or create triggers, link every data source, then push timed state. Each
 * trigger widget has this object as its sink, so its events come back through addEvent, which
 * picks target data source ids by the all-data-sources flag, the action and the event type. The
 * multimap and id collection of all data sources come in through the constructor.
 */
package com.meldavik.vms.scheduling;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widget that handles a schedule.
 *
 */
public class ScheduleWidget implements EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleWidget.class);

    /**
     * Trigger id to its widget; a widget leaves this map only through a trigger delete or a
     * schedule delete.
     */
    private Map<String, ScheduleTriggerWidget> triggers = new HashMap<>();
    private Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();
    /**
     * Device id to the ids of this schedule's filtered data sources; alarm routing checks
     * membership here.
     */
    private Multimap<String, String> dataSourcesByDeviceId = ArrayListMultimap.create();
    private EventManager manager;
    private boolean allDataSources = false;
    /**
     * Only EVENT_SOURCE_RECORD narrows targets to the source of each event in addEvent.
     */
    private ScheduleActionEnum action = ScheduleActionEnum.EVENT_SOURCE_RECORD;
    /**
     * Device id to every known data source with type and index, read under its own monitor for the
     * alarm index lookup.
     */
    private Multimap<String, DataSourceDetails> allDataSourcesByDeviceId;
    private Collection<String> allDataSourceIds; // the superset
    /**
     * The last schedule's type filter; it limits the wildcard targets used when allDataSources is
     * set.
     */
    private Predicate<DataSourceTypeEnum> appliesToDataSourceType = d -> true;

    public ScheduleWidget(EventManager manager, Multimap<String, DataSourceDetails> allDataSourcesByDeviceId, Collection<String> allDataSourceIds) {
        this.manager = manager;
        this.allDataSourcesByDeviceId = allDataSourcesByDeviceId;
        this.allDataSourceIds = allDataSourceIds;
    }

    public synchronized void onScheduleUpdate(ScheduleInfo schedule) {
        Set<String> triggerIds = schedule.getScheduleTriggers().stream().map(ScheduleTriggerInfo::getId).collect(Collectors.toSet());
        // Copied first because Sets.difference is a live view of triggers.keySet(), which
        // onScheduleTriggerDelete modifies; iterating the view directly would throw
        // ConcurrentModificationException.
        for (String goneId : ImmutableList.copyOf(Sets.difference(triggers.keySet(), triggerIds))) {
            onScheduleTriggerDelete(goneId);
        }

        Set<DataSourceTypeEnum> types = schedule.getDataSourceTypes();
        // An empty type set means the schedule applies to every data source type.
        Predicate<DataSourceTypeEnum> shouldNewScheduleApply = types.isEmpty() ? (d -> true) : (d -> types.contains(d));

        // Collectors.toMap throws IllegalStateException if two data sources share an id.
        Map<String, DataSourceInfo> newDataSourcesById = schedule.getDataSources().stream()
            .filter(ds -> shouldNewScheduleApply.test(ds.getStreamType()))
            .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));
        Multimap<String, String> newDataSourcesByDeviceId = newDataSourcesById.values().stream().collect(MultimapCollector.create(
                ds -> ds.getParent().getId(), DataSourceInfo::getId));

        // Reads the previous allDataSources value, which is only replaced further down, so removed
        // sources are unlinked and ended only when the old schedule listed its sources.
        if (!allDataSources) {
            for (String goneDs : Sets.difference(dataSourcesById.keySet(), newDataSourcesById.keySet())) {
                LOG.debug("Removing data source {}", goneDs);
                DataSourceInfo ds = dataSourcesById.get(goneDs);
                triggers.forEach((id, t) -> {
                    // The device id stays linked while the new set still holds another data source
                    // of that device.
                    t.unlinkDataSource(ds, !newDataSourcesByDeviceId.containsKey(ds.getParent().getId()));
                    // Each trigger's end event goes straight to the removed source, since addEvent
                    // would route it by the new set, which no longer contains it.
                    sendEventTo(t.buildEndEvent(), goneDs);
                });
            }
        }

        // Runs before the state swap and before onTriggerUpdate so that changed triggers tear down
        // and re-subscribe; triggers not yet in the map are skipped and start with changes set.
        schedule.getScheduleTriggers()
            .forEach(st -> Optional.ofNullable(triggers.get(st.getId()))
            .ifPresent(w -> w.preUpdate(st)));

        dataSourcesById = newDataSourcesById;
        dataSourcesByDeviceId = newDataSourcesByDeviceId;
        allDataSources = schedule.isAllDataSources();
        appliesToDataSourceType = shouldNewScheduleApply;

        schedule.getScheduleTriggers()
            .forEach(st -> triggers.computeIfAbsent(st.getId(), id -> new ScheduleTriggerWidget(manager, this)).onTriggerUpdate(st));
        for (DataSourceInfo dataSource : newDataSourcesById.values()) {
            // Every data source that passes the type filter is linked; linking again is
            // harmless for ids already linked.
            triggers.values().forEach(t -> t.linkDataSource(dataSource));
        }
        // Runs after linking so that timed triggers broadcast the current time-table state once
        // the update is complete.
        triggers.values().forEach(ScheduleTriggerWidget::sendEventIfTimed);
    }

    public synchronized void onScheduleTriggerDelete(String triggerId) {
        // The id must be in triggers, because the removed widget is dereferenced directly.
        triggers.remove(triggerId).onTriggerDelete();
    }

    public synchronized void onScheduleDelete() {
        // Triggers are removed from the map, so a later update builds and subscribes them anew.
        triggers.values().forEach(ScheduleTriggerWidget::onTriggerDelete);
        triggers.clear();
    }

    @Override
    public synchronized void addEvent(EventTopicEnum topic, Event event) {
        // Non-BasicEvent events are ignored.
        if (event instanceof BasicEvent) {
            BasicEvent basicEvent = (BasicEvent) event;
            Collection<String> targets;
            if (allDataSources) {
                LOG.trace("Sending to all targets");
                // One wildcard id per data source type that passes the filter, e.g. a filter of
                // {VIDEO} yields a single target.
                targets = Stream.of(DataSourceTypeEnum.VIDEO, DataSourceTypeEnum.AUDIO, DataSourceTypeEnum.METADATA).filter(appliesToDataSourceType).map(Constants::allDataSourcesForType).collect(Collectors.toSet());
            } else {
                LOG.trace("Sending to some data sources");
                targets = dataSourcesById.keySet();
            }
            // A non-timed event for device "*" is a trigger's end event and reaches every
            // associated id, which is allDataSourceIds when the schedule covers all sources.
            if (basicEvent.getType() != EventType.TIMED && basicEvent.getDeviceId().equals("*")) {
                LOG.trace("Sending delete event to all data sources");
                targets = getAssociatedDataSourceIds();
            } else if (action == ScheduleActionEnum.EVENT_SOURCE_RECORD) {
                if (basicEvent.getType() == EventType.ALARM) {
                    targets = getAssociatedDataSourcesForAlarm(basicEvent);
                    LOG.trace("Alarm sending to data sources {}", targets);
                } else if (basicEvent.getType() != EventType.TIMED) {
                    LOG.trace("Event ({}) sending to data source {}", basicEvent.getType(), basicEvent.getDataSourceId().get());
                    // Non-alarm event types must carry a data source id here.
                    targets = ImmutableList.of(basicEvent.getDataSourceId().get());
                }
            }

            // Timed events, and every event under another action, keep the default targets chosen
            // above.
            targets.forEach(t -> sendEventTo(basicEvent, t));
        }
    }

    private Collection<String> getAssociatedDataSourceIds() {
        return allDataSources ? allDataSourceIds : dataSourcesById.keySet();
    }

    private Collection<String> getAssociatedDataSourcesForAlarm(BasicEvent alarmEvent) {
        // An alarm with no index is treated as index 0.
        Optional<String> dataSourceId = getDataSourceIdMatchingIndex(alarmEvent.getDeviceId(), alarmEvent.getAlarmIndex().orElse(0));
        // The video source matching the alarm index is used only if the schedule covers all
        // sources or lists that source under the alarm's device; otherwise no target gets the
        // alarm.
        if (dataSourceId.isPresent() && (allDataSources || dataSourcesByDeviceId.get(alarmEvent.getDeviceId()).contains(dataSourceId.get()))) {
            return Arrays.asList(dataSourceId.get());
        } else {
            return Collections.emptyList();
        }
    }

    private Optional<String> getDataSourceIdMatchingIndex(String deviceId, int index) {
        synchronized (allDataSourcesByDeviceId) {
            return allDataSourcesByDeviceId.get(deviceId).stream()
                .filter(ds -> ds.getType().equals(DataSourceTypeEnum.VIDEO) && ds.getIndex().isPresent() && ds.getIndex().get().equals(index))
                .map(ds -> ds.getId()).findAny();
        }
    }

    /**
     * Builds a RecordActionEvent for data source "as": framerate defaults to NORMAL, and an end
     * time is set only for inactive events. For source "t1", target "ds9" and alarm id "3", the
     * source becomes "t1 @ ds9 # 3".
     */
    private void sendEventTo(BasicEvent event, String as) {
        manager.addEvent(EventTopicEnum.INTERNAL_DATA_SOURCE, RecordActionEvent.builder()
            .framerate(event.getFramerate().orElse(RecordFramerateEnum.NORMAL))
            .time(event.getTime())
            .endTime(event.getActive() ? null : event.getTime())
            .type(event.getType())
            // Each alarm input keeps its own source, so one input's end leaves another's recording going.
            .source(String.format("%s @ %s", event.getSource().get(), as) + event.getAlarmId().map(a -> " # " + a).orElse(""))
            .dataSourceId(as).build());
    }

    public int getNumTriggers() {
        return triggers.size();
    }

    public int getNumLinkedDatasources() {
        return dataSourcesById.size();
    }

    public boolean isAllDataSources() {
        return allDataSources;
    }
}
