/*
 * Tracks unscheduled recordings in memory and ends each one when its end event arrives, when its
 * maximum record time passes, or when it is deleted directly. newRecording starts the recording
 * through the scheduled recording manager and, where needed, schedules a timeout message and
 * registers an end event filter. Matching events from notify and fired timeouts are not handled on
 * the caller's thread: they put (recording id, end time) pairs on a shared queue and signal a
 * background thread, which drains that queue in read-write transactions by calling
 * deleteRecording. start must run before queued ends are processed, and shutdown stops that thread
 * and then deletes every remaining recording.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.domain.experts.events.EventSourceDescription;
import com.meldavik.vms.domain.experts.events.EventSourceMatchingExpert;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.scheduling.api.RecordingManager;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Recording;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class RecordingManagerImpl implements RecordingManager, SerenityEventNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(RecordingManagerImpl.class);

    /**
     * Active recordings keyed by recording id; an entry exists from newRecording until the first
     * successful deleteRecording for that id.
     */
    private Map<String, Recording> recordings = new ConcurrentHashMap<>();
    /**
     * End event filters keyed by recording id, only for recordings that have an end event; notify
     * removes an entry once its event matches, so each filter queues at most one end.
     */
    private Map<String, EventSourceDescription> recordingIdToEndEvent = new ConcurrentHashMap<>();

    private ScheduledRecordingManagerImpl scheduledRecordingManager;
    private MessageScheduler messageScheduler;
    private EventSourceMatchingExpert eventSourceMatchingExpert;
    /**
     * Pending ends as (recording id, end time) pairs, filled by notify, by the timeout callback
     * and by the scheduling fallback, and drained only by processRecordingEndsAsync.
     */
    private BlockingQueue<Pair<String, DateTime>> endPendingRecordings = new LinkedBlockingQueue<>();
    /**
     * Runs processRecordingEndsAsync when signalled, so producers only need to offer to the queue
     * and then signal.
     */
    private SignalThread recordingEndAsyncProcessor = new SignalThread("EventEndProcessor", this::processRecordingEndsAsync);
    private DataStore dataStore;
    private SituationInterestTracker situationInterestTracker;

    @Inject
    public RecordingManagerImpl(ScheduledRecordingManagerImpl scheduledRecordingManager, MessageScheduler messageScheduler,
                                EventSourceMatchingExpert eventSourceMatchingExpert, DataStore dataStore, SituationInterestTracker situationInterestTracker) {
        this.scheduledRecordingManager = scheduledRecordingManager;
        this.messageScheduler = messageScheduler;
        this.eventSourceMatchingExpert = eventSourceMatchingExpert;
        this.dataStore = dataStore;
        this.situationInterestTracker = situationInterestTracker;
    }

    @Activate
    public void start() {
        recordingEndAsyncProcessor.startAsync();
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void shutdown() {
        recordingEndAsyncProcessor.stopAsync();
        clean();
    }

    @Override
    public Optional<Recording> getRecording(String id, String dataSourceId) {
        return Optional.ofNullable(recordings.get(id));
    }

    @Override
    public synchronized void newRecording(Recording recording, DataSourceInfo dataSource) {
        recordings.put(recording.getId(), recording);

        DateTime startTime = recording.getStartTime().orElseGet(DateTime::now);
        scheduledRecordingManager.startUnscheduledRecording(recording.getId(), recording.getPreRecord().orElse(0), recording.getPostRecord().orElse(0),
                dataSource, startTime, recording.getRecordType().orElse(RecordType.MANUAL), recording.getFramerate().orElse(RecordFramerateEnum.NORMAL));

        int maxRecordTime = recording.getMaxRecordingTime().orElse(0);
        // A timeout is scheduled only for a positive max time. Without one, the recording runs
        // until its end event arrives or it is explicitly stopped.
        if (maxRecordTime > 0) {
            // For example, a start of 10:00:00 with a max of 300 seconds gives a timeout of
            // 10:05:00.
            DateTime timeout = startTime.plusSeconds(maxRecordTime);
            try {
                Map<String, Object> message = ImmutableMap.of("id", recording.getId());
                // The recording id is both the scheduler key, which deleteRecording later
                // unschedules, and the only value in the message handed back to
                // maxRecordTimeReached.
                messageScheduler.scheduleOneTime(timeout, recording.getId(), this::maxRecordTimeReached, message, true);
            } catch (Exception ex) {
                LOG.warn("Failed to schedule manual recording automatic end", ex);
                // If the timeout cannot be scheduled and there is no end event, the end is queued
                // right away with the computed timeout as its end time, so the recording is still
                // stopped.
                if (recording.getEndEvent().isEmpty()) {
                    endPendingRecordings.offer(Pair.of(recording.getId(), timeout));
                    recordingEndAsyncProcessor.signal();
                }
            }
        }

        if (recording.getEndEvent().isPresent()) {
            EventSourceDescription sourceFilter = new EventSourceDescription(recording.getEndEvent().get(), recording.getEndEventSource().orElse(null));
            recordingIdToEndEvent.put(recording.getId(), sourceFilter);

            // Interest is registered under the recording id and released by deleteRecording when
            // the recording has an end event.
            situationInterestTracker.register(recording.getId(), recording.getEndEvent().get(), Optional.empty());
        }
    }

    /**
     * Scheduler callback for a reached max record time; it queues the end at the fired time rather
     * than deleting inline, so the stop runs on the end processor inside its transaction.
     */
    private void maxRecordTimeReached(Map<String, Object> props, DateTime time) {
        endPendingRecordings.offer(Pair.of((String)props.get("id"), time));
        recordingEndAsyncProcessor.signal();
    }

    @Override
    public boolean deleteRecording(String id, String dataSourceId) {
        // The data source id is not used; the recording is stopped as of now.
        return deleteRecording(id, DateTime.now());
    }

    /**
     * Returns false for a null or empty id and for an id with no stored recording, so a second end
     * for the same recording, such as a timeout after its end event already stopped it, does
     * nothing. Otherwise it releases the end event filter and interest, cancels any timeout and
     * stops the recording with the given time as its end.
     */
    public boolean deleteRecording(String id, DateTime time) {
        if (Strings.isNullOrEmpty(id)) {
            return false;
        }

        Recording remove = recordings.remove(id);
        if (remove == null) {
            return false;
        }

        if (remove.getEndEvent().isPresent()) {
            recordingIdToEndEvent.remove(id);
            situationInterestTracker.unregister(id);
        }
        // Unscheduling keys on getMaxRecordingTime being present.
        if (remove.getMaxRecordingTime().isPresent()) {
            try {
                messageScheduler.unschedule(id);
            } catch (Exception e) {
                LOG.warn("Caught exception unscheduling max record timeout for {}", id, e);
            }
        }

        LOG.info("Stopping recording of {} by {}", remove.getDataSourceId(), remove.getName().orElse(remove.getOwner()));
        // A missing record type defaults to MANUAL, the same default newRecording uses when
        // starting the recording.
        scheduledRecordingManager.stopUnscheduledRecording(remove.getId(), remove.getDataSourceId(), time, remove.getRecordType().orElse(RecordType.MANUAL));

        return true;
    }

    @Override
    public Stream<Recording> getRecordings(Optional<String> dataSourceIdFilter) {
        // When a data source filter is given, only recordings of that data source are returned.
        return recordings.values().stream()
                .filter(r -> dataSourceIdFilter.isEmpty() || dataSourceIdFilter.get().equals(r.getDataSourceId()));
    }

    @PristineCleaning
    public void clean() {
        // Deletes every stored recording as of now; the concurrent map allows deleting from it
        // while its values are being streamed.
        getRecordings(Optional.empty()).forEach(mr -> deleteRecording(mr.getId(), ""));
    }

    @PristineCleaning
    @EnsureStableStateForTest
    public void waitForQueueToFlush() throws InterruptedException, TimeoutException {
        // Waits up to a minute per round for the end processor and repeats until the queue is
        // empty, since entries may be added while a round runs.
        do {
            recordingEndAsyncProcessor.waitForCompletion(1, TimeUnit.MINUTES);
        } while (!endPendingRecordings.isEmpty());
    }

    @Override
    public void notify(EventInfo event) {
        EventSourceDescription eventSource = EventSourceMatchingExpert.buildEventDescription(event);
        boolean needSignal = false;
        // Every registered filter is checked, so one event can end several recordings; matched
        // entries are removed through the iterator, which ConcurrentHashMap supports while other
        // threads update the map.
        Iterator<Map.Entry<String, EventSourceDescription>> iterator = recordingIdToEndEvent.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EventSourceDescription> entry = iterator.next();
            if (!eventSourceMatchingExpert.doesSourceMatchTarget(entry.getValue(), eventSource)) {
                continue;
            }
            // The event's own time, not its arrival time, becomes the recording's end time.
            endPendingRecordings.offer(Pair.of(entry.getKey(), event.getEventTime()));

            iterator.remove();
            needSignal = true;
        }

        // The processor is signalled once per event, and only when something was queued.
        if (needSignal) {
            recordingEndAsyncProcessor.signal();
        }
    }

    /**
     * Drains the queue in batches, each in its own read-write transaction that is committed after
     * its deletes; the outer loop keeps going while entries remain, including ones added during a
     * batch.
     */
    private void processRecordingEndsAsync() {
        while(!endPendingRecordings.isEmpty()) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // Counts entries in this transaction; with 1200 pending, the loop below gives
                // batches of 555, 555 and 90.
                int batchSize = 0;
                Pair<String, DateTime> entry;
                // Check the batch limit before polling so no polled entry is dropped
                while (batchSize++ < 555 && (entry = endPendingRecordings.poll()) != null) {
                    deleteRecording(entry.getLeft(), entry.getRight());
                }
                tx.commit();
            }
        }
    }

    @Command(description = "Print the active recordings")
    public void unscheduledRecordings(ShellPrintWriter output) {
        // Lists every stored recording with its end event and source, with null cells where a
        // recording has neither.
        OutputTable table = OutputTable.builder().shellPrintWriter(output)
                .columns("ID", "DataSourceID", "Event", "EventSource")
                .build();

        recordings.values()
                .forEach(rec -> table.addRow(rec.getId(), rec.getDataSourceId(), rec.getEndEvent().orElse(null), rec.getEndEventSource().orElse(null)));
        table.print();
    }

    @Command(description = "Kill runaway recordings", optionalParams = true)
    public void killRecordings(String recordingId) {
        // With no recording id every recording is deleted; otherwise only the given one is,
        // stopped as of now.
        if (recordingId == null) {
            clean();
        } else {
            deleteRecording(recordingId, DateTime.now());
        }
    }
}
