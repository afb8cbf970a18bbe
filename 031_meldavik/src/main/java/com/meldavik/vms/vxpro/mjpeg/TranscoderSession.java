/*
 * Session that decodes every track of a media data source into one transcoder, chosen by the
 * number of tracks. Construction starts nothing; initIfNeeded builds and starts a single pipeline
 * with, for each track, a source, an optional RTP depacketizer, a frame processor and a transcoder
 * sink. getRenderer hands out renderers from that transcoder for a given overlay. shutdown stops
 * the pipeline and closes the transcoder, and also copes with a session that was never
 * initialized.
 */
package com.meldavik.vms.vxpro.mjpeg;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.transcode.transcoders.Imm180Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm270Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm360Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.stargate.media.transcode.transcoders.Renderer;
import com.meldavik.stargate.media.transcode.transcoders.StdTranscoder;
import com.meldavik.stargate.media.transcode.transcoders.Transcoder;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderSession extends AbstractSession {
    private static final Logger LOG = LoggerFactory.getLogger(TranscoderSession.class);

    private Transcoder xcode;
    /**
     * Starts as Pipeline.EMPTY so that shutdown has a pipeline to stop even before initIfNeeded
     * has run.
     */
    private Pipeline pipeline = Pipeline.EMPTY;

    private String dataSourceId;
    private MediaDataSource dataSource;

    private Supplier<Transform> frameProcessor;
    /**
     * Read and written only inside the synchronized initIfNeeded, so concurrent first calls build
     * the pipeline once.
     */
    private boolean initialized = false;
    private boolean rtpStream;

    public TranscoderSession(String dataSourceId, MediaDataSource dataSource, boolean rtpStream,
            Supplier<Transform> frameProcessor) {
        // 60 is the timeout value passed to the base session. The id differs from the one the
        // /system/mjpeg handler's TranscoderSession takes, so the two never share a session.
        super("ProTranscoderSession-" + dataSourceId, dataSourceId, 60L);

        this.dataSourceId = dataSourceId;
        this.dataSource = dataSource;
        this.rtpStream = rtpStream;
        this.frameProcessor = frameProcessor;
    }

    /**
     * Lazily builds and starts the pipeline on first use.
     */
    public synchronized void initIfNeeded() {
        if (!initialized) {
            xcode = selectTranscoder(dataSource);

            Pipeline.Builder builder = Pipeline.builder();
            // The rollback actions are registered before any source is added, and tx.end() is
            // reached only after the pipeline has started.
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                tx.registerRollbackAction(xcode::close);
                tx.registerRollbackAction(() -> builder.build().stop());

                // Tracks are numbered from 1, while transcoder sinks are numbered from 0, so track
                // 1 feeds sink 0 and track 4 feeds sink 3.
                for (int i = 1; i <= dataSource.getTrackCount(); i++) {
                    String id = String.format("MJPEG Replay Decoder of %s (%d)", dataSourceId, i);
                    builder.source(dataSource.getTrackSource(i, true), id);

                    // RTP input is depacketized into frames, split on timestamp changes, before
                    // the frame processor sees it.
                    if (rtpStream) {
                        builder.transform(MediaDepacketizer.builder(dataSource.getMediaType())
                                .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
                                .build());
                    }

                    // The supplier is called once per track, so each track gets its own get()
                    // result.
                    builder.transform(frameProcessor.get())
                            .sink(xcode.configureSink(i - 1, dataSource.getMediaType(),
                                    dataSource.getTrackFmtp(i)));
                }

                pipeline = builder.build();
                pipeline.start();

                tx.end();
            }
            // This is set only after the try block completes, so an exception leaves it false and
            // the next call tries the whole build again.
            initialized = true;
        }
    }

    /**
     * Two tracks select Imm180, four select Imm270 and five select Imm360; any other count, such
     * as 1, 3 or 6, falls back to StdTranscoder.
     */
    private Transcoder selectTranscoder(MediaDataSource dataSource) {
        switch (dataSource.getTrackCount()) {
            case 2:
                return new Imm180Transcoder();
            case 4:
                return new Imm270Transcoder();
            case 5:
                return new Imm360Transcoder();
            default:
                return new StdTranscoder();
        }
    }

    @Override
    public boolean isHealthy() {
        return dataSource.isHealthy();
    }

    @Override
    public void shutdown() {
        LOG.debug("Tearing down replay of {}", dataSourceId);
        Suppressor.start()
                .doSuppressed(pipeline::stop)
                .doSuppressed(() -> {
                    // xcode stays null until initIfNeeded has run, hence the check.
                    if (xcode != null) {
                        xcode.close();
                    }
                })
                .finish();
    }

    /**
     * xcode is assigned only by initIfNeeded, so that method must have run before this is called.
     */
    public Renderer getRenderer(Overlay overlay) {
        return xcode.getRendererWithOverlay(overlay);
    }
}
