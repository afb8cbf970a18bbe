/*
 * Tracks, for one data source, which (event type, framerate) pairs are currently triggered, and
 * keeps one open clip record per pair in the data store. start registers for INTERNAL_DATA_SOURCE
 * events whose data-source id is this source's id or its stream-type wildcard. addEvent updates
 * the per-source active events and recomputes the set of active pairs, then opens a clip when the
 * incoming event's pair appears or closes it when that pair disappears. Each change is published
 * on INTERNAL_RECORD. onDelete unregisters and closes every still-open clip, and events are
 * ignored before start or after onDelete.
 */
package com.meldavik.vms.scheduling;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceWidget implements EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceWidget.class);

    private EventManager eventManager;
    private DataSourceInfo dataSource;
    private DataStore dataStore;
    /**
     * Makes start and onDelete each act once per cycle; addEvent drops events while this is false.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    /**
     * Keyed by event source string; each value is the latest event from that source that had no
     * end time. Plain HashMap, guarded by the synchronized methods.
     */
    private Map<String, RecordActionEvent> activeEvents = new HashMap<>();
    private String registrationId;

    /**
     * One open clip per pair, holding the object returned by insert so it carries the clip id that
     * later updates and record events need.
     */
    private Map<Pair<EventType, RecordFramerateEnum>, ClipInfo> currentState = new ConcurrentHashMap<>();
    /**
     * Latest event time seen per pair; it only ever grows until onDelete clears it.
     */
    private Map<Pair<EventType, RecordFramerateEnum>, DateTime> maxEndTime = new HashMap<>();
    private String dataSourceTypeAllId;

    public DataSourceWidget(EventManager eventManager, DataSourceInfo dataSource, DataStore dataStore) {
        this.eventManager = eventManager;
        this.dataSource = dataSource;
        this.dataStore = dataStore;
        this.dataSourceTypeAllId = Constants.allDataSourcesForType(dataSource.getStreamType());
    }

    @Override
    public synchronized void addEvent(EventTopicEnum topic, Event event) {
        if(!isStarted.get()) return;
        RecordActionEvent incomingEvent = (RecordActionEvent) event;
        LOG.trace("DSW: incoming event on {}: {}", topic, event);
        Pair<EventType, RecordFramerateEnum> key = Pair.of(event.getType(), incomingEvent.getFramerate());

        // Keeps the later of the stored time and this event's time, e.g. an open at 10:00:05
        // followed by an end event stamped 10:00:03 still yields 10:00:05 as the end to use.
        DateTime endTimeToUse = maxEndTime.merge(key, event.getTime(), Comparables::greaterOf);
        LOG.trace("DSW: using end {}", endTimeToUse);

        // An event carrying an end time closes its source, and any other event opens or replaces
        // it; sources are keyed by the event's source string, which must be present. A trigger's
        // own end carries no alarm input and closes all of its inputs.
        if(incomingEvent.getEndTime().isPresent()) {
            String source = event.getSource().get();
            // Example: an end event from source "X" removes "X" and "X # 2" but not "XY".
            activeEvents.keySet().removeIf(s -> s.equals(source) || s.startsWith(source + " # "));
        } else {
            activeEvents.put(event.getSource().get(), incomingEvent);
        }

        // Rebuilt from all open sources, so a pair stays active while any source for it remains
        // open: two MOTION/NORMAL sources must both end before the clip closes.
        Set<Pair<EventType, RecordFramerateEnum>> state = computeState();

        // Only the incoming event's pair is opened or closed here; other pairs are left as they
        // are.
        if(!state.contains(key)) {
            ClipInfo eventInfo = currentState.get(key);
            if(eventInfo != null) {
                LOG.debug("Losing {}", key);
                // the clip must end at least one millisecond after it starts
                DateTime finalTimeToUse = Comparables.greaterOf(endTimeToUse, eventInfo.getStartTime().plus(1L));
                // The update, the map removal and the record event all run inside doDbOp, so if
                // the store throws, the later steps are skipped and the pair stays in
                // currentState.
                doDbOp(tds -> {
                    ClipInfo updated = ClipInfo.builder(eventInfo).endTime(finalTimeToUse).open(false).build();
                    tds.update(ClipInfo.class, updated.identity(), ClipInfo.Field.END_TIME.set(finalTimeToUse), ClipInfo.Field.OPEN.set(Boolean.FALSE));
                    currentState.remove(key);
                    sendRecordEvent(updated);
                });
            }
        } else if (!currentState.containsKey(key)){
            // The clip starts at this event's own time rather than the merged maximum.
            ClipInfo eventInfo = ClipInfo.builder()
                .startTime(event.getTime())
                .dataSource(dataSource)
                .eventType(Constants.getEventString(key.getLeft()))
                .framerate(incomingEvent.getFramerate())
                .open(true)
                .build();

            doDbOp(tds -> {
                ClipInfo insert = tds.insert(eventInfo);
                currentState.put(key, insert);
                sendRecordEvent(insert);
            });
            LOG.debug("Gaining {}", key);
        }
    }

    /**
     * Open clips send a null end time; getClipId().get() requires the clip to have been stored,
     * because an empty Optional throws NoSuchElementException.
     */
    private void sendRecordEvent(ClipInfo eventInfo) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, RecordActionEvent.builder()
                .time(eventInfo.getStartTime())
                .endTime(eventInfo.getEndTime().orElse(null))
                .framerate(eventInfo.getFramerate())
                .eventId(eventInfo.getClipId().get())
                .source(String.format("Record-%s for EV[%s] FR[%s]", dataSource.getId(), eventInfo.getEventType(), eventInfo.getFramerate()))
                .dataSourceId(dataSource.getId())
                .build());
    }

    /**
     * Commits only when the operation completes; a DataStoreException is logged and swallowed, so
     * callers cannot tell that it failed, and the transaction is closed either way.
     */
    private void doDbOp(DbOp op) {

        try(DbTransaction tds = dataStore.beginReadWriteTransaction()) {
            op.doOp(dataStore);
            tds.commit();
        } catch(DataStoreException ex) {
            LOG.warn("Caught ex while doing op", ex);
        }
    }

    /**
     * Duplicates collapse, so several sources with the same type and framerate give one pair.
     */
    private Set<Pair<EventType, RecordFramerateEnum>> computeState() {
        return activeEvents.values().stream()
                .map(e -> Pair.of(e.getType(), e.getFramerate()))
                .collect(Collectors.toSet());
    }

    /**
     * Every open clip is closed at one shared "now", and the in-memory maps are cleared even if
     * the store update failed.
     */
    public synchronized void onDelete() {
        LOG.debug("Getting deleted");
        if(isStarted.getAndSet(false)) {
            eventManager.unregister(registrationId);
            DateTime now = DateTime.now();
            doDbOp(tds -> {
                for(ClipInfo info : currentState.values()) {
                    ClipInfo updated = ClipInfo.builder(info).endTime(now).open(false).build();
                    tds.update(ClipInfo.class, updated.identity(), ClipInfo.Field.END_TIME.set(now), ClipInfo.Field.OPEN.set(Boolean.FALSE));
                    sendRecordEvent(updated);
                }
            });
            currentState.clear();
            activeEvents.clear();
            maxEndTime.clear();
        }
    }

    /**
     * Calling again while started does nothing; after onDelete a new call registers afresh.
     */
    public synchronized void start() {

        if(!isStarted.getAndSet(true)) {
            registrationId = eventManager.register(EventTopicEnum.INTERNAL_DATA_SOURCE, this, this::filter);
            LOG.debug("Registered with id {}", registrationId);
        }
    }

    /**
     * Accepts only record actions addressed to this source's id or to its stream-type wildcard.
     */
    private boolean filter(Event event) {
        if(event instanceof RecordActionEvent) {
            String id = ((RecordActionEvent) event).getDataSourceId();
            return id.equals(dataSourceTypeAllId) || id.equals(dataSource.getId());
        }
        return false;
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    /**
     * Lets lambdas throw DataStoreException so doDbOp can catch it in one place.
     */
    interface DbOp {
        void doOp(DataStore store) throws DataStoreException;
    }

}
