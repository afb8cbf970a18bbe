/*
 * Keeps in-memory manual recording sessions, keyed by recording id, and forwards their start and
 * stop to ScheduledRecordingManagerImpl. A second map allows at most one live recording per data
 * source and owner pair. The timeout in seconds is read from the local DataStorageInfo record at
 * start and read again by a DB hook after updates. A scrubber runs every 5 seconds and deletes
 * sessions whose expiry has passed, while refreshManualRecording moves an expiry forward. Both
 * bind methods must run before start, because start reads from the data store and the scrubber
 * calls into the recording manager.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ManualRecordingManagerImpl implements ManualRecordingManager {
    private static final Logger LOG = LoggerFactory.getLogger(ManualRecordingManagerImpl.class);

    private static final int REFRESH_INTERVAL = 5; // seconds

    /**
     * Holds every live session, keyed by recording id. Entries are added only by
     * newManualRecording and removed only by deleteManualRecording.
     */
    private Map<String, ManualRecordingSession> manualRecordings =
            new ConcurrentHashMap<String, ManualRecordingSession>();
    /**
     * Keyed by the uniq string and holding the post-record value given at creation, which defaults
     * to 0. Because 0 is stored rather than null, putIfAbsent still sees the reservation.
     */
    private Map<String, Integer> manualRecordingsUniqueness = new ConcurrentHashMap<String, Integer>();

    private DataStore dataStore;
    /**
     * Kept as a field so that shutdown unregisters the same hook instance that start registered.
     */
    private TimeoutDbHook timeoutDbHook = new TimeoutDbHook();

    private PeriodicTaskExecutor scrubber =
            new PeriodicTaskExecutor("ManualRecordingTimeoutScrubber", REFRESH_INTERVAL, TimeUnit.SECONDS);

    // Defined in seconds
    private int timeout;

    /**
     * expireTime is mutable. refreshManualRecording replaces it and the scrubber reads it, so a
     * session lives for as long as it keeps being refreshed.
     */
    private class ManualRecordingSession {
        public ManualRecording manualRecording;
        public DateTime expireTime;

        public ManualRecordingSession(ManualRecording manualRecording, DateTime expireTime) {
            this.manualRecording = manualRecording;
            this.expireTime = expireTime;
        }
    }

    private ScheduledRecordingManagerImpl scheduledRecordingManager;

    @Inject
    public void bindScheduledRecordingManager(ScheduledRecordingManagerImpl scheduledRecordingManager) {
        this.scheduledRecordingManager = scheduledRecordingManager;
    }

    @Inject
    public void bindDataStore(DataStore store) {
        dataStore = store;
    }

    @Activate
    public void start() {
        dataStore.registerDbHook(DataStorageInfo.class, timeoutDbHook);
        // Only the record with LOCAL set to true is read. If there is none, timeout stays 0, which
        // turns off both scrubbing and refresh.
        dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
        .ifPresent(rec -> {
            timeout = rec.getManualRecordingTimeout();
        });
        // Started after timeout is read, so the first scrub already sees the configured value.
        scrubber.start(() -> scrub());
    }

    @Deactivate
    public void shutdown() {
        dataStore.unregisterDbHook(DataStorageInfo.class, timeoutDbHook);
        scrubber.stop();
        // Each deletion also stops the recording in the scheduled manager. Removing entries while
        // iterating the keySet is allowed because ConcurrentHashMap iterators do not throw on
        // concurrent change.
        manualRecordings.keySet().forEach(this::deleteManualRecording);
        manualRecordings.clear();
    }

    @Override
    public Optional<ManualRecording> getManualRecording(String id) {
        return Optional.ofNullable(manualRecordings.get(id)).map(s -> s.manualRecording);
    }

    @Override
    public synchronized boolean newManualRecording(ManualRecording manualRecording,
                                      Optional<Integer> preRecordOpt,
                                      Optional<Integer> postRecordOpt) {
        // For data source ds1 and owner u7 the key is "of (ds1) by (u7)", so the same owner on
        // another device gets a separate slot.
        String uniq = uniq(manualRecording);
        // The slot is reserved before the data source lookup and freed again when the data source
        // is missing, so a later request from that owner on that device is not blocked.
        if (manualRecordingsUniqueness.putIfAbsent(uniq, postRecordOpt.orElse(0)) != null) {
            // Rejects the request while the pair already has a live recording, even when the new
            // request carries a different recording id.
            return false;
        }
        DataSourceInfo dataSource = dataStore
                .getById(DataSourceInfo.class, manualRecording.getDataSourceId()).orElse(null);
        if (dataSource == null) {
        	// We're not actually able to record anything with the given data source, so bail
            manualRecordingsUniqueness.remove(uniq);
            return false;
        }
        // The expiry is now plus timeout. With timeout 0 the expiry is now, but scrub returns
        // early in that case, so the session does not time out.
        manualRecordings.put(manualRecording.getId(),
                             new ManualRecordingSession(manualRecording, createExpiryTimestamp()));
        // Pre-record and post-record default to 0, and the start time falls back to the current
        // time when the request has none.
        scheduledRecordingManager.startManualRecording(
                manualRecording.getOwner(),
                preRecordOpt.orElse(0).intValue(),
                postRecordOpt.orElse(0).intValue(),
                dataSource,
                manualRecording.getTime().orElseGet(DateTime::now));
        return true;
    }

    /**
     * Create a unique id of what this manual recording request is. Currently,
     * we block multiple manual recordings from the same entity on the same
     * device.
     */
    private String uniq(ManualRecording manualRecording) {
        return String.format("of (%s) by (%s)",
                manualRecording.getDataSourceId(), manualRecording.getOwner());
    }

    /**
     * Removes the session and releases its slot before looking up the data source. If the data
     * source is gone, both entries are already dropped but no stop is sent, and false is returned.
     * It returns true only when stop was sent.
     */
    @Override
    public boolean deleteManualRecording(String id) {
        if (Strings.isNullOrEmpty(id)) {
            return false;
        }
        ManualRecordingSession session = manualRecordings.remove(id);
        ManualRecording remove = session == null ? null : session.manualRecording;
        if (remove == null) {
            return false;
        }
        String uniq = uniq(remove);
        // The stored post-record value is used here only to test whether the slot was held.
        Integer post = manualRecordingsUniqueness.remove(uniq);
        if (post == null) {
            return false;
        }
        DataSourceInfo dataSource = dataStore
                .getById(DataSourceInfo.class, remove.getDataSourceId()).orElse(null);
        if (dataSource == null) {
        	// We're not actually able to record anything with the given data source, so bail
            return false;
        }
        LOG.info("Stopping manual recording {}", uniq);
        // Stopping always uses the current time, while starting may use the time given in the
        // request.
        DateTime now = DateTime.now();
        scheduledRecordingManager.stopManualRecording(
                remove.getOwner(),
                remove.getDataSourceId(),
                now);
        return true;
    }

    @Override
    public Stream<ManualRecording> getRecordings() {
        // Streams over the live concurrent map, so sessions added or removed during the stream may
        // or may not appear.
        return manualRecordings.values().stream().map(s -> s.manualRecording);
    }

    @Override
    public synchronized void refreshManualRecording(final String id) {
        if (Strings.isNullOrEmpty(id) || !manualRecordings.containsKey(id)) {
            LOG.debug("No manual recording session found with this id: {}", id);
            return;
        }
        if (timeout <= 0) {
            LOG.debug("No timeout configured");
            return;
        }
        manualRecordings.get(id).expireTime = createExpiryTimestamp();
    }

    /**
     * Ignores both arguments and reads the local record again, so an update to any DataStorageInfo
     * row reloads the timeout. Sessions that already exist keep their current expireTime until
     * they are refreshed.
     */
    private class TimeoutDbHook implements DbHook<DataStorageInfo> {
        @Override
        public synchronized void postUpdate(DataStorageInfo original, DataStorageInfo modified) {
            dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
            .ifPresent(rec -> timeout = rec.getManualRecordingTimeout());
            LOG.trace("Setting timeout = {} seconds", timeout);
        }
    }

    private synchronized DateTime createExpiryTimestamp() {
        return DateTime.now().plusSeconds(timeout);
    }

    /**
     * With timeout 30, a session not refreshed for 31 seconds is deleted on a later run, which
     * also stops its recording.
     */
    private void scrub() {
        if (timeout <= 0) {
            return;
        }
        manualRecordings.entrySet()
            .stream()
            .filter(e -> e.getValue().expireTime.isBeforeNow())
            .forEach(e -> deleteManualRecording(e.getKey()));
    }

    @PristineCleaning
    public void clean() {
        // Goes through deleteManualRecording, so each recording is stopped as well as forgotten.
        getRecordings().forEach(mr -> deleteManualRecording(mr.getId()));
    }

    @Override
    public boolean isDataSourceManuallyRecording(String id) {
        // Matches any live session on this data source, whichever owner started it.
        return manualRecordings.values().stream()
                .anyMatch(mr -> mr.manualRecording.getDataSourceId().equals(id));
    }
}
