/*
 * Adapts a ReplayControl into a MediaReplaySource by building a media pipeline. A camera source
 * that reads the replay feeds a health monitor and then a track demuxer, and each demuxed channel
 * feeds a SimpleConnector that callers read as a track source. Track numbers are 1-based. Playback
 * calls such as range, pause, resume, direction and I-frame interval go straight to the replay
 * control, while start and stop drive the pipeline. Multicast is not offered.
 */
package com.meldavik.vms.driver.management;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.util.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayMediaSource implements MediaReplaySource {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayMediaSource.class);

    /**
     * Wraps the replay control, and is also where track count, media type, clock rate, resolution
     * and frame rate are read from.
     */
    private final JudiCameraSource cameraSource;
    private final List<SimpleConnector> tracks = new ArrayList<>();
    private final Pipeline pipeline;
    private final PipelineHealthMonitor phm;
    /**
     * The replay control is stopped in stop after the pipeline, and receives all playback
     * commands.
     */
    private ReplayControl replay;


    public ReplayMediaSource(ReplayControl replay, String dataSourceId, int dataInterfaceNumber) {
        // Label used in logs and for the pipeline source and health monitor, for example "cam1"
        // and 0 give "Replay of cam1[0]".
        String id = String.format("Replay of %s[%d]", dataSourceId, dataInterfaceNumber);
        LOG.info("Creating replay control for {}", id);

        this.replay = replay;
        cameraSource = new JudiCameraSource(replay);
        TrackDemuxer demux = new TrackDemuxer();

        // Placed as a transform between source and demuxer so it sees the stream before splitting;
        // isHealthy reads its state.
        phm = new PipelineHealthMonitor(Duration.standardSeconds(10), id);
        Pipeline.Builder builder = Pipeline.builder()
                .source(cameraSource, id)
                .transform(phm)
                .sink(demux);
        // The track count is read once here, so the connector list is fixed for the life of this
        // object. Demuxer channels are numbered from 1, so channel i+1 feeds tracks[i].
        for (int i = 0; i < cameraSource.getNumberOfTracks(); i++) {
            SimpleConnector conn = new SimpleConnector();
            builder.source(demux.getChannelAdapter(i + 1)).sink(conn);
            tracks.add(conn);
        }

        pipeline = builder.build();
    }

    @Override
    public int getTrackCount() {
        return cameraSource.getNumberOfTracks();
    }

    /**
     * Converts the 1-based track number to a list index: track 1 is tracks[0], and 0 or a number
     * above the count throws IndexOutOfBoundsException.
     */
    @Override
    public Source getTrackSource(int trackNumber, boolean awaitOnStop) {
        return tracks.get(trackNumber - 1);
    }

    @Override
    public boolean isHealthy() {
        return phm.isHealthy();
    }

    @Override
    public boolean isFinished() {
        return replay.isFinished();
    }

    @Override
    public boolean isConnected() {
        return replay.isConnected();
    }

    @Override
    public void start() {
        pipeline.start();
    }

    /**
     * The pipeline is stopped before the replay control that feeds it.
     */
    @Override
    public void stop() {
        pipeline.stop();
        replay.stop();
    }

    @Override
    public MediaType getMediaType() {
        return cameraSource.getMediaType();
    }

    @Override
    public Optional<String> getTrackFmtp(int trackNumber) {
        return cameraSource.getTrackFmtp(trackNumber);
    }

    @Override
    public int getClockRate() {
        return cameraSource.getClockRate();
    }

    @Override
    public void requestSyncPoint() {
    }

    @Override
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    @Override
    public String getSsrc() {
        return "todo";
    }

    @Override
    public Optional<Resolution> getResolution() {
        return cameraSource.getResolution();
    }

    @Override
    public void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt) {
        replay.setPlayRange(startTime, endTimeOpt);
    }

    @Override
    public void pause() {
        replay.pause();
    }

    @Override
    public void resume() {
        replay.resume();
    }

    @Override
    public Optional<Double> getFrameRate() {
        return cameraSource.getFrameRate();
    }

    /**
     * Replay sources provide no multicast session, so any caller gets
     * UnsupportedOperationException.
     */
    @Override
    public Resource establishMulticastSession() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPlayDirection(ReplayControl.PlayDirection direction) {
        replay.setPlayDirection(direction);
    }

    @Override
    public void setIFrameInterval(int intervalMilliSeconds) {
        replay.setIFrameInterval(intervalMilliSeconds);
    }
}
