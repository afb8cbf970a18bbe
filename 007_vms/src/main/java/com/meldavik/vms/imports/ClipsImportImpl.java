/*
 * Imports a requested clip of recorded video from a data source's edge replay source, importing
 * only the time spans not already covered. addClip checks the data source and opens a replay
 * source on the caller's thread, then queues the import on a single background thread and returns.
 * For each uncovered gap, that task drives the replay source through a recorder import session,
 * stores a ClipInfo row and publishes a clip-added event.
 */
package com.meldavik.vms.imports;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.recorder.api.ImportSession;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewClip;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ClipsImportImpl implements ClipImporter {

    private static final Logger LOG = LoggerFactory.getLogger(ClipsImportImpl.class);

    private MediaDataManager mediaDataManager;
    private Recorder recorder;
    /**
     * Created in start and shut down in stop. With a single thread, queued imports run one at a
     * time in the order addClip submitted them.
     */
    private ExecutorService executor;
    private DataStore dataStore;
    private EventManager eventManager;

    @Reference
    public void bindMediaDataManager(MediaDataManager mediaDataManager) {
        this.mediaDataManager = mediaDataManager;
    }

    @Reference
    public void bindRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        LOG.info("Starting import service");
        executor = Executors.newSingleThreadExecutor();
    }

    @Deactivate
    public void stop() {
        // shutdownNow drops imports still queued and interrupts the running one.
        executor.shutdownNow();
    }

    @Override
    public boolean addClip(NewClip clip) {
        // Returns false without queuing anything when the data source id is unknown. Failures
        // after this point happen on the executor thread and never reach the caller.
        DataSourceInfo dataSourceInfo = dataStore.getById(DataSourceInfo.class, clip.getDataSourceId()).orElse(null);
        if (dataSourceInfo == null) {
            return false;
        }
        // The replay source is looked up by the data source's parent id and its own id, starting
        // at the clip start. If none is available the call also returns false.
        MediaReplaySource src = mediaDataManager.getReplaySource
            (dataSourceInfo.getParent().getId(), dataSourceInfo.getId(), 0, clip.getStartTime()).orElse(null);
        if (src == null) {
            return false;
        }
        // From here the work runs on the executor thread, so the true returned below only means
        // the import was queued.
        executor.submit((RunnableWithCatch) () -> {
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                src.start();
                // Registered right after start so that a rollback of this transaction stops the
                // replay source that was started.
                tx.registerRollbackAction(src::stop);
                // Selects EDGE segments of this data source that overlap the clip at all,
                // including ones that only touch it at an endpoint.
                List<SegmentInfo> segments = dataStore.readAll(SegmentInfo.class, Query.and(
                    SegmentInfo.Field.DATASOURCE.isEqualTo(dataSourceInfo),
                    SegmentInfo.Field.MEDIA_SRC.isEqualTo(MediaSourceEnum.EDGE),
                    SegmentInfo.Field.END_TIME.greaterThanOrEqual(clip.getStartTime()),
                    SegmentInfo.Field.START_TIME.lessThanOrEqual(clip.getEndTime())
                ));
                RangeSet<DateTime> existing = TreeRangeSet.create();
                segments.forEach((s) -> existing.add(Range.closed(s.getStartTime(), s.getEndTime().get())));
                // The complement of the covered ranges, limited to the clip range, gives the gaps.
                // Example: a clip from 10:00 to 10:10 with one segment from 10:02 to 10:05 gives
                // [10:00, 10:02) and (10:05, 10:10]. With no segments, the whole clip is one gap.
                RangeSet<DateTime> needToImport = existing.complement().subRangeSet(Range.closed(clip.getStartTime(), clip.getEndTime()));
                LOG.info("Need to import {} ({})", needToImport, existing);
                for (Range<DateTime> range : needToImport.asRanges()) {
                    // Gaps shorter than one second, such as slivers between adjacent segments, are
                    // not imported.
                    if (new Duration(range.lowerEndpoint(), range.upperEndpoint()).isShorterThan(Duration.standardSeconds(1))) {
                        LOG.info("Omitting very small gap");
                        continue;
                    }
                    // Order for each gap: open the import session at the gap start, limit the
                    // source to the gap, then resume. After the session stops, the source is
                    // paused again so it sits idle until the next gap.
                    ImportSession importSession = recorder.beginImport(src, dataSourceInfo, range.lowerEndpoint());
                    src.setPlayRange(range.lowerEndpoint(), Optional.of(range.upperEndpoint()));
                    src.resume();
                    LOG.info("Starting import {}", range);
                    // Polls once per second until the source reports finished or unhealthy. The
                    // loop has no timeout, so this thread waits for as long as the source stays
                    // healthy and unfinished.
                    while (src.isHealthy() && !src.isFinished()) {
                        SleepUtil.sleepForSeconds(1);
                        LOG.debug("Import in progress");
                    }
                    LOG.info("Finishing import [{}] [{}] {}", src.isHealthy(), src.isFinished(), range);
                    importSession.stop();
                    src.pause();
                    // A ClipInfo with event type import is stored for the gap range whether the
                    // loop ended because the source finished or because it became unhealthy.
                    dataStore.insert(ClipInfo.builder().dataSource(dataSourceInfo).startTime(range.lowerEndpoint())
                        .endTime(range.upperEndpoint()).eventType("import").build());
                    SerenityEvent.Builder eventBuilder = SerenityEvent.builder();
                    // Read again for every gap; get() throws if no local recorder row exists. The
                    // event carries the whole requested clip's start and end, not the gap's.
                    RecorderDeviceInfo recorderInfo = dataStore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
                    eventBuilder.situation(InternalSituationTypeEnum.SYSTEM_CLIP_ADDED)
                        .addProperties(EventPropertyKey.DATA_STORAGE_ID, recorderInfo.getId())
                        .addProperties(EventPropertyKey.DATA_SOURCE_ID, clip.getDataSourceId())
                        .addProperties(EventPropertyKey.START_TIME, clip.getStartTime())
                        .addProperties(EventPropertyKey.END_TIME, clip.getEndTime());
                    dataSourceInfo.getName().ifPresent((name) -> eventBuilder.addProperties(EventPropertyKey.DATA_SOURCE_NAME, name));
                    recorderInfo.getName().ifPresent((name) -> eventBuilder.addProperties(EventPropertyKey.DATA_STORAGE_NAME, name));
                    LOG.info("Added edge clip from dataSource {} to dataStorage {} successfully", clip.getDataSourceId(), clip.getDataStorageId());
                    eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, eventBuilder.build());
                }
            }
        });
        return true;
    }
}
