package com.meldavik.vms.exports.downloader;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.reception.MatroskaFileSink;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.reception.TimeFilter;
import com.meldavik.stargate.media.pipeline.util.MultiplexSynchronizer;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the downloading of a single stream from Stargate Recorder to a Matroska internal track.
 * 
 * This class also manages the RTSP keep-alive semantics required for the <code>Session</code> cookie
 */
class TrackDownloadTask implements Callable<Void> {
    
    private final static Logger LOG = LoggerFactory.getLogger(TrackDownloadTask.class);
    
    /** Sleep interval when polling for download task completion */
    private final static int DOWNLOAD_FINISH_POLL_INTERVAL_MS = 250;
    
    /** The download counts as complete if it reaches at least (clipEnd - this) */
    private final static Duration DOWNLOAD_EXACTNESS_FUDGE_FACTOR = new Duration(2000);
    
    /** Download will error if the stream is silent for this long (milliseconds) */
    private final static Duration DOWNLOAD_TIMEOUT = new Duration(5000);
    
    /**
     * Identifier for this track download task
     */
    private String trackId;
    
    /**
     * Download start time
     */
    private DateTime start;
    
    /**
     * Download end time
     */
    private DateTime end;
    
    /**
     * The pipeline health monitor, used to query the health of the stream
     */
    private PipelineHealthMonitor pipelineHealthMonitor;
    
    /**
     * The TimeFilter element used in the pipeline
     */
    private TimeFilter timeFilter;
    
    /**
     * Pipeline media track writer
     */
    private MatroskaFileSink.TrackWriter trackWriter;
    
    /**
     * Store the last known percentage that has been downloaded
     */
    private double currentPercentageDownloaded = 0;

    private Pipeline pipeline;
    private Timer keepAliveTimer;

    private final RtspClient client;
    private final RtspClient keepAliveClient;

    private String sessionId;
    private URI mediaStreamControlUri;

    private HttpResponseStatus keepAliveStatus = RtspResponseStatuses.OK;
    
    /**
     * Sets up the RTSP session and the pipeline that writes the stream into the Matroska sink.
     * @param trackNum track number, used in the track identifier
     * @param start download start time
     * @param end download end time
     * @param fsSink sink the track is added to
     * @param synchronizer optional synchronizer, may be null
     * @param controlUri control URI of the media stream
     * @throws RtspClientException 
     */
    TrackDownloadTask(
            int trackNum, 
            DateTime start, 
            DateTime end,
            MatroskaFileSink fsSink, 
            MultiplexSynchronizer synchronizer, 
            RtspControlUri controlUri) throws RtspClientException {
        
        // Two clients are opened on the same URI: the download client carries the interleaved
        // media, and keep-alives go over a separate connection.
        this.mediaStreamControlUri = controlUri.getControlUri();
        this.client = new RtspClient(mediaStreamControlUri);
        this.keepAliveClient = new RtspClient(mediaStreamControlUri);

        this.start = Preconditions.checkNotNull(start);
        this.end = Preconditions.checkNotNull(end);

        // Until tx.end() is reached, any exception runs the registered rollback actions, so a
        // half-built task closes its clients and tears down the session.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            tx.registerRollbackAction(client::close);
            tx.registerRollbackAction(keepAliveClient::close);

            client.inititialize();
            keepAliveClient.inititialize();

            RtspRequest setupReq = new RtspRequestBuilder(RtspMethods.SETUP, mediaStreamControlUri)
                    .header("User-Agent", "Stargate Export client")
                    .transport("RTP/AVP/TCP;interleaved=1-2")
                    .build();

            RtspResponse setupResponse = client.sendRequest(setupReq);

            Session session = setupResponse.getSession().orElse(null);
            if (session == null) {
                throw new RtspClientException("Session not returned from client");
            }
            this.sessionId = session.id();

            // Registered only once a session id exists, so rollback can send TEARDOWN for it.
            tx.registerRollbackAction(this::stop);


            TransportParameters tp = TransportParameters.parse(setupResponse.getTransport().get());

            LOG.info("Set up downloader session {} with params: {} start: {} end: {}", sessionId, tp, start, end);
            
            // Set up the tracks that the inbound media will be written to
            RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();
            // The left value of the interleaved pair is the RTP channel (1 for "interleaved=1-2");
            // the other channel is not read here.
            Source source = adapter.getChannelAdapter(tp.getInterleavedChannel().get().getLeft());

            this.trackId = String.format("RtspTrackDownloader for %s (%s)[%d] from %s to %s", 
                    controlUri.getControlUri(), controlUri.getMediaType(), trackNum, start, end);
            // The adapter is tagged with trackId, not the RTSP session id, so its output can be
            // told apart per track.
            adapter.setSessionId(trackId);

            pipelineHealthMonitor = new PipelineHealthMonitor(DOWNLOAD_TIMEOUT, trackId);
            
            // No lower bound, upper bound at end: media past the clip end is dropped and sets
            // hasDiscarded, which ends the wait loop in call().
            this.timeFilter = new TimeFilter(Optional.empty(), Optional.of(end));
            
            MediaType trackMediaType = controlUri.getMediaType();
            
            Pipeline.Builder pipelineBuilder = Pipeline.builder()
                  .source(source, trackId)
                  .transform(MediaDepacketizer.getDepacketizerFor(trackMediaType, new PlaybackRtpClock()));
            
            // Only needed when several tracks are multiplexed and must share a timeline.
            if (synchronizer != null) {
                pipelineBuilder.transform(synchronizer.getSyncTransform());
            }
            
            // If the type is neither video nor audio, trackWriter stays null and the sink call
            // below fails.
            if (trackMediaType.is(MediaType.ANY_VIDEO_TYPE)) {
                this.trackWriter = fsSink.addVideoTrack(trackMediaType, controlUri.getFmtp());
            } else if (trackMediaType.is(MediaType.ANY_AUDIO_TYPE)) {
                Optional<Integer> clockRateOpt = controlUri.getRtpMap().map(SdpRtpMap::getClockRate);
                Optional<String> encodingParametersOpt = controlUri.getRtpMap().map(SdpRtpMap::getFormatParameters)
                        .filter(s -> !s.isEmpty());
                
                this.trackWriter = fsSink.addAudioTrack(trackMediaType, controlUri.getFmtp(), clockRateOpt, encodingParametersOpt);
            }
            
            pipelineBuilder.transform(timeFilter).transform(pipelineHealthMonitor).sink(trackWriter);
            
            this.pipeline = pipelineBuilder.build();

            pipeline.start();

            // fudge factor of -2 seconds to be sure of writing a keepAlive before we miss a timeout
            this.keepAliveTimer = Timer.createExpired(Math.max((int)session.timeoutInSeconds() - 2, 1), TimeUnit.SECONDS);

            // Marks success so the rollback actions are not run when the try block closes.
            tx.end();
        }
    }
    
    /**
     * Actually kick off the download
     * @throws RtspClientException
     */
    public void start() throws RtspClientException {
        RtspRequest playReq = new RtspRequestBuilder(RtspMethods.PLAY, mediaStreamControlUri)
                .session(sessionId)
                .range(start, end)
                .header("Rate-Control", "no") // download as fast as possible
                .build();

        RtspResponse playResponse = client.sendRequest(playReq);

        HttpResponseStatus status = playResponse.status();
        // Only a plain 200 counts as started; any other status ends the attempt and the session
        // stays set up until stop().
        if (!HttpResponseStatus.OK.equals(status)) {
            String error = String.format("Bad response %s when playing from URI %s.", status, mediaStreamControlUri);
            throw new RtspClientException(error);
        }
        LOG.info("Started download from recorder for session {}", trackId);
    }
    
    /**
     * Stop the track download task, this is a no-op if already stopped or has completed
     */
    public void stop() {
        // Each step runs even if an earlier one throws, so the clients are always closed; TEARDOWN
        // is sent only while the connection is still up.
        Suppressor.start()
            .doSuppressed(pipeline::stop)
            .conditionallyDoSuppressed(client.isConnected(), () -> {
                RtspRequest teardownReq = new RtspRequestBuilder(RtspMethods.TEARDOWN, mediaStreamControlUri)
                        .session(sessionId)
                        .build();
                // The response is not waited for; closing it right away only frees the request.
                client.asyncRequest(teardownReq, 10, TimeUnit.SECONDS).close();
            })
          .doSuppressed(client::close)
          .doSuppressed(keepAliveClient::close)
          .suppress();
    }
    
    public String getTrackId() {
        return trackId;
    }

    public double getProgress() {
        return currentPercentageDownloaded;
    }
    
    /**
     * Call the download task for the specified track. This blocking call will not return until the
     * download completes, an exception is thrown, or the thread is interrupted
     * 
     * @throws InterruptedException 
     */
    @Override
    public Void call() throws InterruptedException, ClipDownloadException {
        // How long the clip *should* be.
        Duration clipDuration = new Duration(start, end);
     
        boolean isHealthy = true;
        boolean hasDiscarded = false;
        boolean endOfStream = false;
        DateTime endTime;
        do {
            // Sleep comes first, so the first progress check happens at least 250 ms after the
            // call starts.
            Thread.sleep(DOWNLOAD_FINISH_POLL_INTERVAL_MS);

            endTime = trackWriter.getEndTime();

            // Clamped so progress is never negative before the first frame arrives.
            if (endTime.isBefore(start)) {
                endTime = start;
            }

            // How long we have currently downloaded.
            Duration currentDownloadDuration = new Duration(start, endTime);
 
            // Example: a 100 s clip with 25 s written gives 25.0. A zero-length clip divides by
            // zero and gives NaN or infinity.
            currentPercentageDownloaded = ((double) currentDownloadDuration.getMillis() / 
                    clipDuration.getMillis()) * 100;

            // A stream that still shows activity counts as healthy, even when the health check
            // alone reports otherwise.
            isHealthy = pipelineHealthMonitor.isHealthy() || pipelineHealthMonitor.isActive();
            hasDiscarded = timeFilter.hasDiscarded();
            endOfStream = trackWriter.getEndOfStream();
            
            LOG.trace("Waiting for track {}, endtime {}, isHealthy {}, discarded {}, endOfStream {}", 
                    trackId, endTime, isHealthy, hasDiscarded, endOfStream);

            // Keep-alives go out from this polling thread, so they only happen while call() is
            // looping.
            if (keepAliveTimer.resetIfExpired()) {
                doKeepAlive();
            }

            // keep waiting while the stream is healthy, nothing past the end was discarded and the stream has not ended
        } while (isHealthy && !hasDiscarded && !endOfStream);

        // Once we are finished, stop the pipeline and check if we are done downloading
        stop();
        

        LOG.debug("Downloaded full clip for session {} ?: endtime {} instead of {}", trackId, trackWriter.getEndTime(), end);

        // Example: with end at 12:00:10, an end time of 12:00:08 or later passes; 12:00:07 fails
        // unless the stream reported end of stream.
        if (!trackWriter.getEndOfStream() && trackWriter.getEndTime().isBefore(end.minus(DOWNLOAD_EXACTNESS_FUDGE_FACTOR))) {
            // Falls back to the last keep-alive status, which can show why the server stopped
            // sending.
            String reasonPhrase = String.format("Unknown -- download failed [%s]", this.keepAliveStatus.reasonPhrase());
            if (!isHealthy) {
                reasonPhrase = String.format("Data stream halted @ %s", trackWriter.getEndTime());
            }
            LOG.error("Failed to download full clip for session {} endtime {} instead of {} [{}]",
                    trackId, trackWriter.getEndTime(), end, reasonPhrase);

            throw new ClipDownloadException(String.format("Failed to download the entire " +
                    "clip for session %s [%s]", trackId, reasonPhrase));
        }

        // Everything checks out, return null to signify success.
        return null;
    }

    private void doKeepAlive() {
        LOG.debug("Sending keep-alive for {}", trackId);
        RtspRequest req = new RtspRequestBuilder(RtspMethods.GET_PARAMETER, mediaStreamControlUri)
                .session(sessionId)
                .build();

        try (RtspClient.AsyncResponse asyncResponse = keepAliveClient.asyncRequest(req, 10, TimeUnit.SECONDS)) {
            // Waits only 1 s for the reply even though the request allows 10 s.
            keepAliveStatus = asyncResponse.get(1, TimeUnit.SECONDS).status();

        } catch (RtspClientException ex) {
            LOG.warn("Failed to do keep-alive for {}", trackId, ex); // not fatal -- may be a temporary issue
            // A failure with no status is recorded as REQUEST_TIMEOUT; it is not raised, so the
            // download goes on.
            keepAliveStatus = ex.getStatus().orElse(RtspResponseStatuses.REQUEST_TIMEOUT);
        }
    }
}
