/*
 * An OSGi component that keeps manual recording sessions and turns their start and stop into
 * MANUAL RecordActionEvents on the INTERNAL_DATA_SOURCE topic. Sessions are keyed by id, while a
 * second map keyed by data source and owner stores each session's post-record seconds and allows
 * only one session per such pair. A scrubber runs every five seconds and, when the timeout is
 * positive, deletes sessions whose expiry has passed; refreshManualRecording pushes that expiry
 * forward. The timeout is read from the local recorder device record on activation and written
 * back by its setter.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Strings;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ManualRecordingManagerImpl implements ManualRecordingManager {

    private static final Logger LOG = LoggerFactory.getLogger(ManualRecordingManagerImpl.class);
    /**
     * Seconds between scrubber runs.
     */
    private static final int REFRESH_INTERVAL = 5;
    private EventManager eventManager;
    private Map<String, ManualRecordingSession> manualRecordings = new ConcurrentHashMap<>();
    /**
     * Maps the uniq key to post-record seconds; an existing key makes newManualRecording refuse a
     * second session for the same source and owner.
     */
    private Map<String, Integer> manualRecordingsUniqueness = new ConcurrentHashMap<>();
    private DataStore dataStore;
    private PeriodicTaskExecutor scrubber = new PeriodicTaskExecutor("ManualRecordingTimeoutScrubber", REFRESH_INTERVAL,
            TimeUnit.SECONDS);

    /**
     * Seconds until an unrefreshed session expires; it stays 0 if no local device record exists,
     * and any value of 0 or below disables expiry.
     */
    private int timeout;

    private class ManualRecordingSession {

        public ManualRecording manualRecording;
        /**
         * Replaced by refreshManualRecording, and compared against the current time by scrub.
         */
        public DateTime expireTime;

        public ManualRecordingSession(ManualRecording manualRecording, DateTime expireTime) {
            this.manualRecording = manualRecording;
            this.expireTime = expireTime;
        }
    }

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Reference
    public void bindDataStore(DataStore store) {
        this.dataStore = store;
    }

    @Activate
    public void start() {
        // The timeout is loaded before the scrubber starts, so the first scrub already sees it.
        dataStore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
                .ifPresent(rec -> timeout = rec.getManualRecordingTimeout());
        scrubber.start(() -> scrub());
    }

    @Deactivate
    public void shutdown() {
        // The scrubber is stopped first so it cannot delete sessions while they are being removed
        // here; each deletion emits its own stop event.
        scrubber.stop();
        manualRecordings.keySet().forEach(this::deleteManualRecording);
        manualRecordings.clear();
    }

    @Override
    public Optional<ManualRecording> getManualRecording(String id) {
        ManualRecordingSession session = manualRecordings.get(id);
        return Optional.ofNullable(session == null ? null : session.manualRecording);
    }

    @Override
    public synchronized boolean newManualRecording(ManualRecording manualRecording, Optional<Integer> preRecordOpt,
            Optional<Integer> postRecordOpt) {
        String uniq = uniq(manualRecording);
        // putIfAbsent makes the check and the claim one step, returning false without emitting
        // anything when the key is already taken.
        if (manualRecordingsUniqueness.putIfAbsent(uniq, postRecordOpt.orElse(0)) != null) {
            return false;
        }
        // With a timeout of 0 the expiry is "now", but scrub skips all work in that case.
        manualRecordings.put(manualRecording.getId(), new ManualRecordingSession(manualRecording, createExpiryTimestamp()));
        eventManager.addEvent(EventTopicEnum.INTERNAL_DATA_SOURCE,
                RecordActionEvent.builder()
                        .framerate(RecordFramerateEnum.NORMAL)
                        .time(manualRecording.getTime().orElseGet(() -> DateTime.now()).minusSeconds(preRecordOpt.orElse(0)))
                        .source(uniq)
                        .type(EventType.MANUAL)
                        .dataSourceId(manualRecording.getDataSourceId())
                        .build());
        return true;
    }

    private String uniq(ManualRecording manualRecording) {
        // The same key built from data source id and owner is used for the start event, the stop
        // event and the uniqueness map.
        return String.format("of (%s) by (%s)", manualRecording.getDataSourceId(), manualRecording.getOwner());
    }

    /**
     * Returns false for an empty id or any missing entry; on success it frees the uniqueness slot
     * and emits a stop event.
     */
    @Override
    public boolean deleteManualRecording(String id) {
        if (Strings.isNullOrEmpty(id)) {
            return false;
        }

        ManualRecordingSession removedSession = manualRecordings.remove(id);
        if (removedSession == null) {
            return false;
        }
        ManualRecording remove = removedSession.manualRecording;
        if (remove == null) {
            return false;
        }

        String uniq = uniq(remove);
        Integer post = manualRecordingsUniqueness.remove(uniq);
        if (post == null) {
            return false;
        }
        LOG.info("Stopping manual recording {}", uniq);
        DateTime now = DateTime.now();
        eventManager.addEvent(EventTopicEnum.INTERNAL_DATA_SOURCE,
                RecordActionEvent.builder()
                        .framerate(RecordFramerateEnum.NORMAL)
                        .time(now)
                        .endTime(now.plusSeconds(post))
                        .source(uniq)
                        .type(EventType.MANUAL)
                        .dataSourceId(remove.getDataSourceId())
                        .build());
        return true;
    }

    @Override
    public Stream<ManualRecording> getRecordings() {
        return manualRecordings.values().stream().map(s -> s.manualRecording);
    }

    /**
     * Unknown ids are only logged; with no positive timeout the expiry is left untouched.
     */
    @Override
    public synchronized void refreshManualRecording(String id) {
        if (!Strings.isNullOrEmpty(id) && manualRecordings.containsKey(id)) {
            if (timeout <= 0) {
                LOG.debug("No timeout configured");
                return;
            }
            manualRecordings.get(id).expireTime = createExpiryTimestamp();
        } else {
            LOG.debug("No manual recording session found with this id: {}", id);
        }
    }

    @Override
    public synchronized void setManualRecordingTimeout(int timeout) {
        // Existing sessions keep their old expiry until refreshed, because only new or refreshed
        // sessions use this value.
        this.timeout = timeout;
        LOG.trace("Setting timeout = {} seconds", timeout);
        dataStore.update(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true),
                RecorderDeviceInfo.Field.MANUAL_RECORDING_TIMEOUT.set(timeout));
    }

    @Override
    public synchronized int getManualRecordingTimeout() {
        return timeout;
    }

    /**
     * Synchronized so it reads the timeout consistently with the synchronized setter.
     */
    private synchronized DateTime createExpiryTimestamp() {
        return DateTime.now().plusSeconds(timeout);
    }

    private void scrub() {
        if (timeout <= 0) {
            return;
        }

        // Each expired session is removed through deleteManualRecording, so it emits the same stop
        // event as a user-requested stop.
        manualRecordings.entrySet().stream()
                .filter(e -> e.getValue().expireTime.isBeforeNow())
                .forEach(e -> deleteManualRecording(e.getKey()));
    }

    @Override
    public boolean isDataSourceManuallyRecording(String id) {
        // True when any current session targets this data source id.
        return manualRecordings.values().stream().anyMatch(mr -> mr.manualRecording.getDataSourceId().equals(id));
    }
}
