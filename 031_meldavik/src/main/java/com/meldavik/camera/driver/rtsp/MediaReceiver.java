package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the media of an RTSP data source next to its normal RTP delivery: the data source
 * hands it one source per track, the receiver builds a pipeline for each and runs them between
 * {@link #start()} and {@link #stop()}.
 */
public abstract class MediaReceiver {
    private final List<Pipeline> pipelines = new ArrayList<>();
    private boolean started;

    /**
     * Adds a track; when the receiver already runs, its pipeline starts at once.
     */
    public synchronized void addPipeline(Source source, TrackInformation trackInfo) {
        Pipeline pipeline = createPipeline(source, trackInfo);
        pipelines.add(pipeline);
        if (started) {
            pipeline.start();
        }
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            pipelines.forEach(Pipeline::start);
        }
    }

    /**
     * Stops and forgets every pipeline; the data source adds the tracks again on its next start.
     */
    public synchronized void stop() {
        started = false;
        pipelines.forEach(Pipeline::stop);
        pipelines.clear();
    }

    /**
     * Builds the pipeline that takes the track's buffers from the given source.
     */
    protected abstract Pipeline createPipeline(Source source, TrackInformation trackInfo);
}
