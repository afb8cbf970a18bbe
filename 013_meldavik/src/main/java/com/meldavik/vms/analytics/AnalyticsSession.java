/*
 * Keeps one stream's motion-analytics pipeline running as a periodic task. Each runTask stops the
 * pipeline if its health monitor reports it unhealthy. When no pipeline is active and the parent
 * device's volume is ready to record, it builds a new one: the stream is depacketized, decoded,
 * scaled to 8-bit grayscale, run through motion detection, packed to one bit per pixel, passed to
 * event generation, reduced to one frame per second and written to files by
 * AnalyticsFileWriterSink. refresh swaps in new settings and pushes the motion sensitivity to a
 * running detector, and cancel stops the task, the pipeline and the executor behind FilesProxy.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.transmission.QualityAssurance;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.transcode.Scaler;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsSession extends AbstractTask {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsSession.class);

    private DataSourceInfo dataSource;
    private MediaDataManager mediaDataManager;
    private VolumeManager volumeManager;
    /**
     * Starts as Pipeline.EMPTY, so cancel has a pipeline to stop before the first start.
     */
    private Pipeline pipeline = Pipeline.EMPTY;
    /**
     * Placeholder; it is asked about health only while active, and active is set only after it has
     * been replaced with the real monitor.
     */
    private PipelineHealthMonitor phm = new PipelineHealthMonitor(Duration.ZERO, "");
    private boolean active = false;
    private ExecutorService executor;
    private FilesProxy proxy;
    private MediaType mediaType;
    private String id;
    private OpenCVMotionDetectorTransform motionDetector;
    private int motionSensitivity;
    private EventConsumer eventConsumer;
    private DataStore dataStore;

    public AnalyticsSession(DataSourceInfo dataSource, AnalyticsConfigInfo config,
                            DataStore dataStore, MediaDataManager mediaDataManager,
                            VolumeManager volumeManager, EventConsumer eventConsumer) {
        this.dataStore = dataStore;
        this.eventConsumer = eventConsumer;
        // Runs before executor and proxy exist; active is still false here, so refresh leaves
        // motionDetector alone.
        refresh(dataSource, config);
        this.mediaDataManager = Preconditions.checkNotNull(mediaDataManager);
        this.volumeManager = Preconditions.checkNotNull(volumeManager);

        // Single-thread executor handed to FilesProxy; its thread name carries the data source
        // name.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("AnalyticFileDbUpdater-" + dataSource.getName().orElse("unnamed")).build());
        proxy = new FilesProxy(dataStore, volumeManager, dataSource, Paths.get("analytics",
                StringUtils.base64Encode(dataSource.getId())), executor);
    }

    @Override
    protected void runTask() throws Exception {
        // An unhealthy pipeline is stopped and marked inactive, so the next branch can rebuild it
        // in the same run.
        if (this.active && !this.phm.isHealthy()) {
            try {
                AlwaysLogger.log("Stopping unhealthy {}", id);
                this.pipeline.stop();
            } catch (Exception ex) {
                LOG.warn("Exception while stopping pipeline {}:", id, ex);
            }

            this.active = false;
        }

        if (!this.active && volumeManager.readyToRecord(this.dataSource.getParent().getId())) {
            // Each component that needs stopping is registered as a rollback action right after it
            // is created, and tx.end() comes only after the pipeline has started.
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                MediaDataSource source = mediaDataManager.getDataSource(
                        this.dataSource.getParent().getId(), this.dataSource.getId(), -1);

                LOG.info("Starting {}", id);

                this.mediaType = source.getMediaType();
                // Template descriptor; the sink adds the frame dimensions and stores it as each
                // file's first frame.
                FileMediaDescriptor descriptor = FileMediaDescriptor.builder()
                        .dataSourceId(this.dataSource.getId())
                        .deviceId(this.dataSource.getParent().getId())
                        .deviceHost(this.dataSource.getParent().getHost())
                        .driverType(this.dataSource.getParent().getDriver()
                                .orElse(DriverManager.PLACEHOLDER_DRIVER_ID).toString())
                        .codecType(mediaType.toString()).mediaSource(MediaSourceEnum.SECONDARY).build();

                Transform dpktz = MediaDepacketizer.builder(this.mediaType)
                        .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build();
                this.motionDetector = new OpenCVMotionDetectorTransform(this.motionSensitivity);

                tx.registerRollbackAction(this.motionDetector::stop);

                VideoDecoder decoder = new VideoDecoder(this.mediaType, source.getTrackFmtp(1));
                tx.registerRollbackAction(decoder::stop);

                Scaler scaler = new Scaler(104, 100, AVPixelFormat.AV_PIX_FMT_GRAY8);
                tx.registerRollbackAction(scaler::stop);

                this.phm = new PipelineHealthMonitor(Duration.standardSeconds(15), this.id);

                // ByteMapToBitMapTransform packs the map coming out of the motion detector, so
                // event generation, the sink and AnalyticsSearch all see one bit per pixel.
                this.pipeline = Pipeline.builder()
                        .source(source.getTrackSource(1, true), this.id)
                        .transform(this.phm)
                        .transform(dpktz)
                        .transform(new QualityAssurance())
                        .transform(decoder)
                        .transform(scaler)
                        .transform(this.motionDetector)
                        .transform(new ByteMapToBitMapTransform())
                        .transform(new EventGeneratorTransform(this.eventConsumer, this.dataSource.getId(),
                                this.dataSource.getParent().getId()))
                        .transform(new AggregateTo1fpsTransform())
                        .sink(new AnalyticsFileWriterSink(this.proxy, descriptor))
                        .build();

                // active is set only after start returns, so a failed start leaves a later run to
                // try again.
                this.pipeline.start();
                this.active = true;
                tx.end();

                // Flags the data source as pixel-searchable in the store if its current record
                // says it is not.
                if (!dataSource.isPixelSearchable()) {
                    dataStore.update(DataSourceInfo.class, dataSource.identity(),
                            DataSourceInfo.Field.PIXEL_SEARCHABLE.set(Boolean.valueOf(true)));
                }
            } catch (DataSourceNotFoundException ex) {
                LOG.debug("DataSource not started yet for {}", this.id);
            }
        }
    }

    /**
     * Cancels the task, stops the pipeline and shuts down the executor, in that order, through
     * Suppressor.
     */
    @Override
    public synchronized void cancel() {
        Suppressor.start()
                .doSuppressed(() -> super.cancel())
                .doSuppressed(this.pipeline::stop)
                .doSuppressed(this.executor::shutdownNow)
                .finish();
    }

    DataSourceInfo getDataSource() {
        return dataSource;
    }

    MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Motion sensitivity reaches a running detector at once; the new data source is used for the
     * id, for later pipeline builds and for the searchable check.
     */
    void refresh(DataSourceInfo dataSource, AnalyticsConfigInfo config) {
        this.motionSensitivity = Preconditions.checkNotNull(config).getMotionSensitivity();

        this.dataSource = Preconditions.checkNotNull(dataSource);
        this.id = String.format("Analytics Session %s [%s]", dataSource.getName().orElse("unnamed"),
                dataSource.getParent().getHost());

        if (this.active) {
            this.motionDetector.setSensitivity(this.motionSensitivity);
        }
    }
}
