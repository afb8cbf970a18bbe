/*
 * Fills the recorder's volumes with synthetic recordings for capacity testing. runFillTool builds
 * one OneSourceFiller per managed data source, each inserting a segment and opening writer sinks
 * over its own FilesProxy. A background loop then steps backwards in time from the earliest stored
 * file start. It gives each step to the next source in turn on a thread pool, for as long as the
 * next-file volume reports it is filling. Each step writes a main file and, for video, periodic
 * I-frame and index files from one fixed payload. Afterwards finish on every filler sets the
 * segment times and adds a clip; start must run first to load the local recorder.
 */
package com.meldavik.vms.framestore.tools;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.recording.FileWriterSink;
import com.meldavik.vms.framestore.recording.FilesProxy;
import com.meldavik.vms.framestore.recording.RecordSession;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.net.util.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FillTool {

    /**
     * Every buffer the fillers write wraps this same payload; only the time reference set on it
     * changes.
     */
    private static final byte[] FILL_DATA = new byte[] { 0, 0, 0, 6, 0x40, 0x01,
            0x0c, 1, (byte) 0xff, (byte) 0xff };
    private static final Logger LOG = LoggerFactory.getLogger(FillTool.class);
    private DataStore dataStore;
    private AssignmentController assignmentController;
    private VolumeManager volumeManager;
    /**
     * Guava's direct executor runs each submitted task on the thread that submits it, so anything
     * FilesProxy submits here runs inline in the filling thread.
     */
    private ExecutorService executor = MoreExecutors
            .newDirectExecutorService();
    /**
     * Local storage record loaded by start; each OneSourceFiller passes it to its FilesProxy, so
     * no filler may be built before start has run.
     */
    private DataStorageInfo recorder;

    @Inject
    public FillTool(DataStore dataStore,
                    AssignmentController assignmentController,
                    VolumeManager volumeManager) {
        this.dataStore = dataStore;
        this.assignmentController = assignmentController;
        this.volumeManager = volumeManager;
    }

    @Activate
    public void start() {
        CommandHandlerUtil.registerHandlers(this);
        // Picks the storage record whose LOCAL field is true; the fillers record their files
        // against it.
        recorder = dataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
    }

    /**
     * Writes the synthetic data for one data source. Time moves backwards: each doMoreFilling call
     * writes files from the new, earlier time back to the previous one. So prevMain, prevIFrame
     * and prevIndex each hold the oldest time written so far for their kind of file.
     */
    private class OneSourceFiller {

        private FilesProxy filesProxy;
        /**
         * Number of doMoreFilling calls so far; its remainder decides which calls also write
         * I-frame and index files.
         */
        private int counter = 0;
        private DateTime prevMain;
        // FilesProxy clears the segment's end time on every file it opens, so it is kept here.
        private DateTime segmentEnd;
        private DateTime prevIndex;
        private DateTime prevIFrame;
        private FileWriterSink index;
        private FileWriterSink iframes;
        private FileWriterSink main;
        private SegmentInfo segment;
        private boolean isVideo = false;
        private String name;

        /**
         * Places the time cursors a random 0 to 998 ms after initialTime, inserts the segment that
         * all of this source's files belong to, and creates the sinks; non-video sources get only
         * the main sink.
         */
        public OneSourceFiller(DataSourceInfo dataSource, DateTime initialTime) {
            name = dataSource.getName().get();
            // Example: initialTime 12:00:00.000 with random values 400 and 250 gives prevIFrame
            // and prevIndex 12:00:00.400, and prevMain and segmentEnd 12:00:00.650, so the main
            // cursor never starts before the I-frame one.
            prevIFrame = initialTime.plus(RandomUtils.nextInt(0, 999));
            prevMain = prevIFrame.plus(RandomUtils.nextInt(0, 999));
            prevIndex = prevIFrame;
            segmentEnd = prevMain;
            // The data source id, Base64-encoded from its UTF-8 bytes without line breaks, is the
            // first path element, with a second element named 1 under it.
            String encodedId = Base64.encodeBase64StringUnChunked(
                    dataSource.getId().getBytes(StandardCharsets.UTF_8));
            // Video sources are written as H264; every other stream type is written as PCMU.
            MediaType mediaType = (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO)
                    ? MediaTypes.H264 : MediaTypes.PCMU;
            // The segment is inserted with its start at the epoch and its end at prevMain; finish
            // later moves the start to the oldest main time written.
            segment = dataStore
                    .insert(SegmentInfo.builder().codecType(mediaType.toString())
                            .trackId(1).dataSource(dataSource)
                            .mediaSource(MediaSourceEnum.PRIMARY)
                            .startTime(new DateTime(0)).endTime(prevMain)
                            .build());
            // The naming function rounds each time's hour down to a multiple of six before
            // formatting, e.g. 14:25 is formatted as 12:25.
            filesProxy = new FilesProxy(dataStore, volumeManager, segment,
                    recorder, Paths.get(encodedId, "1"), executor,
                    dt -> FilesProxy.format.print(
                            dt.withHourOfDay(dt.getHourOfDay() / 6 * 6)));
            // Passed as the main sink's flag; it is true only when separate I-frame and index
            // sinks exist.
            boolean pFramesOnly = false;
            if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
                isVideo = true;
                // index file
                index = new FileWriterSink(20971520,
                        15000, filesProxy, false,
                        true, Optional::empty);
                // I-frame file
                iframes = new FileWriterSink(
                        RecordSession.getFileSize(mediaType),
                        RecordSession.getIndexCount(mediaType), filesProxy,
                        false, false, Optional::empty);
                pFramesOnly = true;
            }
            main = new FileWriterSink(RecordSession.getFileSize(mediaType),
                    RecordSession.getIndexCount(mediaType), filesProxy,
                    pFramesOnly, false, Optional::empty);
        }

        /**
         * Create more data. Each call to this function creates data files
         * starting at prevMain and ending with a buffer whose
         * timestamp is newTime.
         * @param newTime the timestamp of the buffer written to finish
         * the files created with this call
         */
        public synchronized void doMoreFilling(DateTime newTime) {
            // Synchronized because the pool can hand this source a new time while its previous
            // call still runs. With two sources and two threads, the task for source 0 may finish
            // and free a permit before the earlier task for source 1, which then receives its next
            // time.
            LOG.debug("Creating File from {} to {} on {}", newTime, prevMain,
                    segment.getDataSource().getName().get());
            // every call writes this
            fillOneFile(main, newTime, prevMain);
            // Cadence example: call 0 writes main, I-frame and index files; calls 1 to 999 write a
            // main file plus an I-frame file on each even count; call 1000 writes all three again.
            if (isVideo) {
                // write the I-frame file
                if ((counter % 2) == 0) {
                    // the last frame has to be something other than the file end stamp
                    DateTime startTime = newTime.minus(33);
                    LOG.debug("Creating I-frame File from {} to {} on {}", startTime, prevIFrame,
                            segment.getDataSource().getName().get());
                    // every other call writes this
                    fillOneFile(iframes, startTime, prevIFrame);
                    // prevIFrame keeps the shifted time, so the next I-frame file's older buffer
                    // is based on it rather than on newTime.
                    prevIFrame = startTime;
                }
                // write the index file
                if ((counter % (15000 / 15)) == 0) {
                    // the last frame has to be something other than the file end stamp
                    DateTime startTime = newTime.minus(33);
                    LOG.debug("Creating Index File from {} to {} on {}", startTime, prevIndex,
                            segment.getDataSource().getName().get());
                    fillOneFile(index, startTime, prevIndex);
                    prevIndex = startTime;
                }
            }
            // The main cursor and call count advance only after all files for this call are
            // written; finish reads both.
            prevMain = newTime;
            counter++;
        }

        /**
         * Writes one file: a buffer stamped newTime, then one stamped prevTime less a random 0 to
         * 499 ms, then stops the sink. A null sink, as index and iframes are for non-video
         * sources, writes nothing.
         */
        private void fillOneFile(FileWriterSink writer, DateTime newTime,
                                 DateTime prevTime) {
            if (writer != null) {
                Stream.of(newTime, prevTime.minus(RandomUtils.nextInt(0, 500)))
                        .forEach(ref -> {
                            WrappedBuffer buf = WrappedBuffer
                                    .wrap(FILL_DATA);
                            buf.setTimeReference(ref);
                            writer.writeBuffer(buf);
                        });
                writer.stop();
            }
        }

        /**
         * Make sure that there aren't any partial index files that didn't get created.
         * Update the segment start time and add a clip for the filled data.
         */
        void finish() {
            // Index files are written only on every thousandth call. For example, after 2500 calls
            // the last one was written at call 2000, so one more is written here spanning
            // prevIFrame to prevIndex.
            if (isVideo && ((counter % (15000 / 15)) != 0)) {
                LOG.info("Creating final Index File from {} to {} on {}", prevIFrame, prevIndex,
                        segment.getDataSource().getName().get());
                fillOneFile(index, prevIFrame, prevIndex);
            }
            // After filling, prevMain is the oldest main timestamp, so the segment is set to start
            // there; its end, cleared by the files opened, is set back.
            dataStore.update(SegmentInfo.class, segment.identity(), SegmentInfo.Field.START_TIME.set(prevMain),
                    SegmentInfo.Field.END_TIME.set(segmentEnd));
            // For video the clip starts at the oldest I-frame time rather than the oldest main
            // time; it ends at the saved segment end and is marked not open.
            dataStore.insert(ClipInfo.builder().dataSource(segment.getDataSource()).startTime(isVideo ? prevIFrame : prevMain)
                    .endTime(segmentEnd).open(false).eventType("fill").build());
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Checks run in order: the password, then a volume for the next file, then at least one
     * managed source. Each failed check throws IllegalStateException from Preconditions before any
     * filling starts.
     */
    @Command( description = "Tool used to fill up the recorder to test running at capacity", optionalParams = true)
    public void runFillTool(String password) {
        Preconditions.checkState("thePassword".equals(password),
                "This tool is for use in testing only, please enter thePassword");
        Preconditions
                .checkState(
                        volumeManager.getVolumeForNextFile("123").isPresent(),
                        "Volumes must be configured prior to running the fill tool");
        // Filling starts at the earliest start time of any stored file, or at the current time if
        // none is stored, and moves backwards from there.
        DateTime startTime = dataStore
                .select(FileInfo.Field.START_TIME.min(DateTime.class), Query.all())
                .orElse(DateTime.now());
        List<OneSourceFiller> sources = assignmentController
                .getManagedDataSources().stream()
                .map(ds -> new OneSourceFiller(ds, startTime))
                .collect(Collectors.toList());
        Preconditions
                .checkState(!sources.isEmpty(),
                        "There must be cameras assigned prior to running the fill tool");
        ParallelUtil.doAsynchronous(() -> {
            long counter = 1;
            // Each step goes multiplier seconds further back, so one source's turns are about 300
            // s apart. With 3 sources the multiplier is 100, and counters 1, 2, 3 give 100, 200
            // and 300 s before startTime for sources 1, 2 and 0.
            int multiplier = 300 / sources.size();
            // At most one thread per source and no more than the processor count.
            int threads = Math.min(sources.size(), Runtime.getRuntime().availableProcessors());
            ExecutorService parallelize = Executors.newFixedThreadPool(threads, ThreadUtils.newNamingThreadFactory("FillTool-%d"));
            // One permit per pool thread: the loop blocks on acquire until a task finishes, so no
            // more tasks are queued than threads can run, and the volume check repeats before each
            // new step.
            Semaphore semaphore = new Semaphore(threads);
            try {
                // Runs while a volume for the next file is returned and its snapshot says it is
                // filling; if none is returned the loop stops.
                while (volumeManager.getVolumeForNextFile("123")
                        .map(v -> v.getSnapshot().isFilling())
                        .orElse(false)) {
                    semaphore.acquire();
                    // Example: startTime 12:00:00, multiplier 100 and counter 5 give 11:51:40.
                    DateTime time = startTime.minusSeconds(
                            (int) (counter % 10000000) * multiplier);
                    long previousCounter = counter++;
                    // The counter value before the increment picks the source round-robin.
                    OneSourceFiller dataSource = sources
                            .get((int) (previousCounter % sources.size()));
                    LOG.info("Processing {} at {} for {}", counter, time,
                            dataSource);
                    parallelize.execute(() -> {
                        try {
                            dataSource.doMoreFilling(time);
                        } finally {
                            // The permit is released whether doMoreFilling returns or throws.
                            semaphore.release();
                        }
                    });
                }
                // Lets queued fill tasks complete, waiting up to one minute, before the fillers
                // are finished.
                parallelize.shutdown();
                parallelize.awaitTermination(1, TimeUnit.MINUTES);
            } finally {
                // Runs even when the loop is interrupted or throws, so the fillers still get their
                // segment times and clip written.
                sources.forEach(OneSourceFiller::finish);
            }
        });
    }
}
