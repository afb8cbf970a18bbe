/*
 * Builds and owns a media pipeline that feeds every track of a data source into one Transcoder,
 * and exposes that transcoder's Renderer. The transcoder is chosen by track count. initIfNeeded is
 * synchronized and completes at most once. Each track gets a source, an optional RTP depacketizer,
 * a fresh transform from the supplier, and a sink on the transcoder at the zero-based track index.
 * Rollback actions close the transcoder and stop a pipeline built from the builder if building or
 * starting fails. shutdown stops the pipeline and closes the transcoder, suppressing failures in
 * each.
 */
package com.meldavik.vms.serenity.handler.mjpegpull;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.transcode.transcoders.Imm180Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm270Transcoder;
import com.meldavik.stargate.media.transcode.transcoders.Imm360Transcoder;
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
     * Starts as Pipeline.EMPTY, so shutdown before initialization can call stop without a null
     * check.
     */
    private Pipeline pipeline = Pipeline.EMPTY;
    private String dataSourceId;
    private MediaDataSource dataSource;
    private Supplier<Transform> frameProcessor;
    /**
     * Set only after the pipeline started. If an attempt throws, it stays false and the next call
     * retries.
     */
    private boolean initialized = false;
    private boolean rtpStream;

    public TranscoderSession(String dataSourceId, MediaDataSource dataSource, boolean rtpStream,
                             Supplier<Transform> frameProcessor) {
        // The session id depends only on dataSourceId, so two transcoder sessions for the same
        // source share an id.
        super("TranscoderSession-" + dataSourceId, dataSourceId, 60);
        this.dataSourceId = dataSourceId;
        this.dataSource = dataSource;
        this.rtpStream = rtpStream;
        this.frameProcessor = frameProcessor;
    }

    public synchronized void initIfNeeded() {
        if (!initialized) {
            xcode = selectTranscoder(dataSource);
            Pipeline.Builder builder = Pipeline.builder();

            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                tx.registerRollbackAction(xcode::close);
                // Builds a pipeline from whatever the builder holds and stops it, which covers
                // sources already added when a later track fails.
                tx.registerRollbackAction(() -> builder.build().stop());
                // Tracks are numbered from 1, and the transcoder sink index is i - 1. With 4
                // tracks, sinks 0 to 3 are configured.
                for (int i = 1; i <= dataSource.getTrackCount(); i++) {
                    String id = String.format("MJPEG Replay Decoder of %s (%d)", dataSourceId, i);
                    builder.source(dataSource.getTrackSource(i, true), id);

                    if (rtpStream) {
                        // Only RTP streams get a depacketizer, which marks frame starts by
                        // timestamp.
                        builder.transform(MediaDepacketizer.builder(dataSource.getMediaType())
                                .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
                                .build()
                        );
                    }

                    // The supplier is called once per track, so each track gets its own transform
                    // instance.
                    builder.transform(frameProcessor.get())
                            .sink(xcode.configureSink(i - 1, dataSource.getMediaType(), dataSource.getTrackFmtp(i)));
                }

                pipeline = builder.build();

                pipeline.start();
                // Reached only after the pipeline has started. The rollback actions above cover
                // exits before this point.
                tx.end();
            }
            initialized = true;
        }
    }


    private Transcoder selectTranscoder(MediaDataSource dataSource) {

        // Only counts 2, 4 and 5 select a special transcoder. Every other count, including 1 and
        // 3, uses StdTranscoder.
        switch (dataSource.getTrackCount()) {
            case 2: return new Imm180Transcoder();
            case 4: return new Imm270Transcoder();
            case 5: return new Imm360Transcoder();

            default:
                return new StdTranscoder();
        }
    }

    public boolean isHealthy() {
        return dataSource.isHealthy();
    }

    public void shutdown() {
        LOG.debug("Tearing down replay of {}", dataSourceId);
        Suppressor.start()
                .doSuppressed(pipeline::stop)
                .doSuppressed(() -> {
                    // xcode stays null if initIfNeeded never ran.
                    if (xcode != null) {
                        xcode.close();
                    }
                })
                .finish();
    }


    public Renderer getRenderer() {
        // Call only after initIfNeeded has run: before that, xcode is null.
        return xcode.getRenderer();
    }

}
