/*
 * Serves a camera's video as single JPEG images fetched one per call, in one of three modes: a
 * live feed, recorded playback at a given time and speed, or a paused still. Each mode is backed
 * by a pair of an outgoing RTSP session and a decoder. jumpToLive and play build the new pair
 * first and assign it to the fields only once it is working, shutting down a previous playback
 * pair at that point. getJpeg takes the decoder's newest frame and drops it if its timestamp
 * matches the last one handed out. Otherwise it scales the frame, JPEG-encodes it and records it
 * in a health monitor that measures bit rate. The state-changing methods are synchronized on the
 * session, so the mode, the pair and the cached still change together.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.imextk.ImExTk4J;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.transcode.JpegEncoder;
import com.meldavik.stargate.media.transcode.Scaler;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.common.datamodel.serenity.SerenityError;
import com.meldavik.vms.mg.mjpegpull.ForbiddenOperationException;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingMjpegSession extends AbstractIncomingSession {

    private static final Logger LOG = LoggerFactory.getLogger(IncomingMjpegSession.class);

    /** If the user is consuming decoder images at max speed, they will drop most frames.
     * We should consume all frames if we don't need to drop frames to keep up.
     */
    private static final double MAX_ALL_FRAMES_SPEED = 1.5;

    /**
     * Used both as the inactivity timeout passed to the base session and as the window of the
     * health monitor.
     */
    private static final long MJPEG_SESSION_TIMEOUT_SECONDS = 30;
    /**
     * Also the base for the spacing of playback frames in getIntervalFromSpeed.
     */
    private static final int DESIRED_FRAMES_PER_SECOND = 5; // once every 200ms
    /**
     * How long play waits for the new decoder to release its latch before giving up with
     * STORAGE_UNAVAILABLE.
     */
    private static final long FIRST_FRAME_DECODED_TIMEOUT_SECONDS = 10;

    /**
     * Turns the layout string found in a decoded frame into a JPEG comment, so a layout X becomes
     * render_layout=X.
     */
    private static final String RENDER_LAYOUT_FORMAT = "render_layout=%s";

    /**
     * Current decoder and proxy. Both are null before live starts and while paused, and they are
     * replaced as a pair on each mode change.
     */
    private DecoderInternalSession decoder;
    private final Scaler scaler;
    private final JpegEncoder encoder;
    private OutgoingRtspSession proxy;
    private final CoreGateway coreGateway;
    private final SessionManager sessionManager;
    /**
     * getJpeg, pause and play branch on this mode, and shutdown releases the current pair only in
     * PLAYBACK.
     */
    private SessionStateEnum currentState = SessionStateEnum.UNINITIALIZED;
    /**
     * Receives every JPEG that getJpeg returns, and its bit rate is what getSessionBitRate
     * reports.
     */
    private final PipelineHealthMonitor monitor = new PipelineHealthMonitor(
        Duration.standardSeconds(MJPEG_SESSION_TIMEOUT_SECONDS), "mjpeg");
    private final URI streamingUri;

    /**
     * 1000 ms / 5 = 200 ms of wall clock between frames at normal speed.
     */
    private final long desiredMsecsWallclockBetweenFrames = TimeUnit.SECONDS.toMillis(1) /
        DESIRED_FRAMES_PER_SECOND;

    /**
     * Time reference of the last frame getJpeg encoded, used to skip a frame that was already
     * returned.
     */
    private DateTime lastSeen = DateTime.now();
    /**
     * Stream position captured by pause. play resumes from it when no seek time is given, and
     * leaving PAUSED clears it.
     */
    private DateTime pauseTime;
    /**
     * Last encoded JPEG. While paused, getJpeg hands it out once and then clears it.
     */
    private Optional<WrappedBuffer> latestEncodedImageOpt = Optional.absent();

    enum SessionStateEnum {
        UNINITIALIZED, LIVE, PLAYBACK, PAUSED
    }

    /**
     * Create an MJPEG Session.
     *
     * @param coreGateway REST client.
     * @param sessionManager session registry
     * @param streamingUri streaming uri for media gateway. Not null
     * @param dataSourceId datasource id. Not null.
     * @param userUpn user name. Or absent if not present.
     * @param runAsUserUpn run as user name. Or absent if not present.
     */
    public IncomingMjpegSession(final CoreGateway coreGateway,
                                final SessionManager sessionManager,
                                final URI streamingUri,
                                final String dataSourceId,
                                final Optional<String> userUpn,
                                final Optional<String> runAsUserUpn,
                                final Optional<String> streamRequestOrigin) {
        // The scaler starts with a 0 by 0 BGR24 output until setResolution sets the size.
        this(coreGateway,
             sessionManager,
             new Scaler(0, 0, AVPixelFormat.AV_PIX_FMT_BGR24),
             new JpegEncoder(),
             streamingUri,
             dataSourceId,
             userUpn,
             runAsUserUpn,
             streamRequestOrigin);
    }

    /**
     * Takes the scaler and encoder directly; the public constructor supplies default ones.
     */
    IncomingMjpegSession(final CoreGateway coreGateway,
                         final SessionManager sessionManager,
                         final Scaler scaler,
                         final JpegEncoder encoder,
                         final URI streamingUri,
                         final String dataSourceId,
                         final Optional<String> userUpn,
                         final Optional<String> runAsUserUpn,
                         final Optional<String> streamRequestOrigin) {
        // Optional.of rejects a null data source id, and the later get() calls on getDataSourceId
        // rely on that.
        super(Optional.of(dataSourceId), userUpn, runAsUserUpn, streamRequestOrigin,
                MJPEG_SESSION_TIMEOUT_SECONDS);
        this.coreGateway = checkNotNull(coreGateway);
        this.sessionManager = checkNotNull(sessionManager);
        this.scaler = checkNotNull(scaler);
        this.encoder = checkNotNull(encoder);
        this.streamingUri = checkNotNull(streamingUri);
    }

    @Override
    public double getSessionBitRate() {
        return monitor.getBitRate();
    }

    @Override
    public synchronized void shutdown() {
        LOG.debug("Shutting down Incoming Mjpeg Session {}, state {}", getSessionId(), currentState);
        // Only a playback pair is shut down here; in LIVE state the proxy and decoder are left as
        // they are.
        if (currentState == SessionStateEnum.PLAYBACK) {
            if (decoder != null) {
                decoder.shutdown();
            }
            if (proxy != null) {
                proxy.shutdown();
            }
        }
    }

    /**
     * Changes only the scaler's output, so the new size applies from the next frame scaled.
     */
    public void setResolution(final int width, final int height) {
        scaler.setOutputResolutionAndFormat(width, height, AVPixelFormat.AV_PIX_FMT_BGR24);
    }

    public void setQuality(final int quality) {
        final double oneHundred = 100;
        // Inverts quality and clamps it to 1..100: quality 20 gives 80, 0 gives 100, 150 gives 1
        // and -10 gives 100.
        final double jpegQuality = Math.max(Math.min(oneHundred - quality, oneHundred), 1);
        encoder.setQuality(jpegQuality);
    }

    @Override
    public synchronized void renewActivePeriod() {
        super.renewActivePeriod();

        // Both are null-checked because they are absent while paused and before live starts.
        if (decoder != null) {
            decoder.renewActivePeriod();
        }

        if (proxy != null) {
            proxy.renewActivePeriod();
        }
    }

    /**
    * @return a Jpeg Buffer if available, else absent
    */
    public synchronized Optional<ByteBuffer> getJpeg() {

        // A first read with no mode set starts live, then falls through to read from the new
        // decoder.
        if (currentState == SessionStateEnum.UNINITIALIZED) {
            jumpToLive();
        } else if (currentState == SessionStateEnum.PAUSED) {
            if (latestEncodedImageOpt.isPresent()) {
                // return the paused image once. If the next read comes in before a new image has been
                // seeked to, this code will notice it immediately
                final WrappedBuffer latestEncodedImage = latestEncodedImageOpt.get();
                latestEncodedImageOpt = Optional.absent();
                monitor.writeBuffer(latestEncodedImage);
                return Optional.of(latestEncodedImage.getBufferForRead().nioBuffer());
            } else {
                return Optional.absent();
            }
        }
        // A null decoder here yields no image rather than an error.
        if (decoder == null) {
            return Optional.absent();
        }
        final Optional<WrappedBuffer> decodedOpt = decoder.getLatestDecodedImage();
        if (!decodedOpt.isPresent()) {
            return Optional.absent();
        }

        final WrappedBuffer decoded = decodedOpt.get();
        // check for back to back requests that should not receive a duplicate image
        if (decoded.getTimeReferenceOpt().isPresent()) {
            final DateTime decodedTime = decoded.getTimeReferenceOpt().get();
            if (decodedTime.equals(lastSeen)) {
                return Optional.absent();
            }
            // A frame without a time reference skips this check and leaves lastSeen unchanged, so
            // the same frame can be encoded again on the next call.
            lastSeen = decodedTime;
        }
        // Kept in the field so that, if pause later finds no decoded frame, this JPEG becomes the
        // still that is returned once while paused.
        latestEncodedImageOpt = scaleAndEncode(decoded);
        if (latestEncodedImageOpt.isPresent()) {
            final WrappedBuffer latestEncodedImage = latestEncodedImageOpt.get();
            monitor.writeBuffer(latestEncodedImage);
            return Optional.of(latestEncodedImage.getBufferForRead().nioBuffer());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Scales a decoded frame and encodes it as JPEG, carrying any render layout found in the frame
     * as a JPEG comment. Any exception is logged and becomes absent, as does a null result from
     * the encoder.
     */
    private Optional<WrappedBuffer> scaleAndEncode(final WrappedBuffer decoded) {
        try {
            final List<String> jpegComments = new ArrayList<String>();
            final String renderLayout = ImExTk4J.parseLayoutStringFromBuffer(decoded.getBufferForRead()).orNull();
            if (!Strings.isNullOrEmpty(renderLayout)) {
                jpegComments.add(String.format(RENDER_LAYOUT_FORMAT, renderLayout));
            }
            final WrappedBuffer scaledImage = scaler.scale(decoded);
            return Optional.fromNullable(encoder.encode(scaledImage, jpegComments));
        } catch (Exception ex) {
            LOG.warn("Caught exception while scaling and/or encoding JPEG.", ex);
            return Optional.absent();
        }
    }

    /**
     * initLive runs before any field changes, so if it throws, the current mode and pair stay as
     * they were. A previous playback pair is shut down, while a previous live pair is only
     * replaced in the fields.
     */
    public synchronized void jumpToLive() {
        final Pair<OutgoingRtspSession, DecoderInternalSession> proxyDecoderPair = initLive();

        final OutgoingRtspSession newProxy = proxyDecoderPair.getLeft();
        final DecoderInternalSession newDecoder = proxyDecoderPair.getRight();

        if (SessionStateEnum.PLAYBACK == currentState) {
            shutdownActivePlayback();
        } else if (SessionStateEnum.PAUSED == currentState) {
            pauseTime = null;
        }

        proxy = newProxy;
        decoder = newDecoder;
        currentState = SessionStateEnum.LIVE;
    }

    /**
     * Starts recorded playback at seekTimeOpt, or without one at the pause position or now; in
     * that case speedOpt must be present or checkArgument throws IllegalArgumentException. The new
     * pair must decode a frame within 10 seconds. If it does not, the pair is shut down, the old
     * state is kept and ForbiddenOperationException with STORAGE_UNAVAILABLE is thrown.
     */
    public synchronized void play(final Optional<DateTime> seekTimeOpt, final Optional<Double> speedOpt) {
        LOG.info("MJPEG PLAY with {} and {}", seekTimeOpt, speedOpt);
        Pair<OutgoingRtspSession, DecoderInternalSession> decoderProxyPair = null;

        // RateController tracks frame durations and clock times to compare them against an
        // intended clock rate. If there is leniency from the rate control, the decoder
        // will skip queued frames to improve throughput.
        final RateController rateController = new RateController();
        rateController.setStreamClockParameters(seekTimeOpt.toJavaUtil(), speedOpt.toJavaUtil());

        Optional<DateTime> seek = seekTimeOpt;

        // The first frame latch is necessary to allow the play pipeline to populate
        // some buffers for the first seek
        final CountDownLatch firstFrameDecodedLatch = createFirstFrameDecodedCountDownLatch();

        if (!seekTimeOpt.isPresent()) {

            checkArgument(speedOpt.isPresent());
            if (currentState == SessionStateEnum.PAUSED) {
                // Resumes from the position that pause recorded.
                seek = Optional.of(pauseTime);
            } else {
                seek = Optional.of(DateTime.now());
            }

            // If not seeking, then we must be unpausing.
            // If we are unpausing at 0.0 speed, act as if we're initializing the stream.
            decoderProxyPair = initPlayback(seek.get(), speedOpt, rateController, firstFrameDecodedLatch);
        } else {
            decoderProxyPair = initPlayback(seekTimeOpt.get(), speedOpt, rateController, firstFrameDecodedLatch);
        }

        final OutgoingRtspSession newProxy = decoderProxyPair.getLeft();
        final DecoderInternalSession newDecoder = decoderProxyPair.getRight();

        boolean gotFrame = false;
        try {
            // await a frame and timeout if none seen
            gotFrame = firstFrameDecodedLatch.await(
                FIRST_FRAME_DECODED_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException iex) {
            // Restores the interrupt flag; gotFrame stays false, so this ends the same way as a
            // timeout.
            Thread.currentThread().interrupt();
            LOG.warn("Got interrupted while waiting for first decoded frame");
        }

        if (!gotFrame) {
            newProxy.shutdown();
            newDecoder.shutdown();

            final String errorMessage = "No frames received";
            final SerenityError serenityError = SerenityError.builder()
                .code(SerenityCode.STORAGE_UNAVAILABLE).message(errorMessage).build();

            throw new ForbiddenOperationException(serenityError, errorMessage);
        }

        // The old pair is torn down only after the new one has delivered a frame.
        if (currentState == SessionStateEnum.PLAYBACK) {
            shutdownActivePlayback();
        } else if (currentState == SessionStateEnum.PAUSED) {
            pauseTime = null;
        }

        proxy = newProxy;
        decoder = newDecoder;
        currentState = SessionStateEnum.PLAYBACK;

        if (speedOpt.isPresent()) {
            final double speed = speedOpt.get();
            // Double.compare treats -0.0 as different from 0.0, so a speed of -0.0 does not pause.
            if (Double.compare(speed, 0.0) == 0) {
                LOG.info("Pausing after seek");
                // pause shuts down the new pair, encodes its latest frame as the still and records
                // that frame's time as the resume position.
                pause();
            }
        }
    }

    /**
     * Expects decoder and proxy to be non-null, which holds in PLAYBACK because play sets both
     * before entering that state.
     */
    private void shutdownActivePlayback() {
        // shut down active playback (playing from paused state is not playback)
        decoder.shutdown();
        proxy.shutdown();
        // Each caller overwrites this with the next state right away.
        currentState = SessionStateEnum.UNINITIALIZED;
    }

    public synchronized void pause() {
        if ((currentState != SessionStateEnum.LIVE) && (currentState != SessionStateEnum.PLAYBACK)) {
            LOG.info("Ignoring attempt to pause a stream that is not in live or playback state");
        } else {
            if (currentState == SessionStateEnum.PLAYBACK) {
                shutdownActivePlayback();
            }
            // Falls back to the wall clock when there is no decoded frame or the frame has no time
            // reference.
            DateTime streamPosition = DateTime.now();
            if (decoder != null) {
                final Optional<WrappedBuffer> latestDecodedImage = decoder.getLatestDecodedImage();
                if (latestDecodedImage.isPresent()) {
                    if (latestDecodedImage.get().getTimeReferenceOpt().isPresent()) {
                        streamPosition = latestDecodedImage.get().getTimeReferenceOpt().get();
                    }
                    // The encoded still replaces whatever getJpeg last stored.
                    latestEncodedImageOpt = scaleAndEncode(latestDecodedImage.get());
                }
            }
            // With both fields null, isEndOfStream reports false and renewActivePeriod touches
            // neither while paused.
            decoder = null;
            proxy = null;
            pauseTime = streamPosition;
            currentState = SessionStateEnum.PAUSED;
        }
    }

    /**
     * Worked example: speed 4 gives 200 * 4 = 800 ms, sent as Frames: intra/800; the cast drops
     * any fraction.
     */
    private int getIntervalFromSpeed(final double absSpeed) {
        return (int) (desiredMsecsWallclockBetweenFrames * absSpeed);
    }

    /**
     * Gets a live proxy and decoder for the data source and sends PLAY from the start
     * (npt=0.000-). An RtspServerException becomes ForbiddenOperationException with
     * CAMERA_UNAVAILABLE.
     */
    private Pair<OutgoingRtspSession, DecoderInternalSession> initLive() {
        try {
            final OutgoingRtspSession newProxy =
                CachedOutgoingRtspSession.getOrInitCachedSessionProxy(
                    coreGateway, sessionManager, streamingUri, getDataSourceId());
            final DecoderInternalSession newDecoder = DecoderInternalSession.getOrInitLiveDecoder(
                sessionManager, newProxy, getDataSourceId().get());

            final RtspRequestBuilder reqBuilder = new RtspRequestBuilder(
                RtspMethods.PLAY, newProxy.getContentBase());
            reqBuilder.header("Range", "npt=0.000-");

            newProxy.play(reqBuilder.build());

            return Pair.of(newProxy, newDecoder);


        } catch (RtspServerException ex) {
            final SerenityError serenityError = SerenityError.builder()
                .code(SerenityCode.CAMERA_UNAVAILABLE).build();

            throw new ForbiddenOperationException(serenityError, ex);
        }
    }

    /**
     * Asks the clips service for a playback URI at seekTime, opens an RTSP client and a recorded
     * proxy to it, and builds a decoder fed by the rate controller and latch. It then sends PLAY
     * from seekTime. A missing URI gives INVALID_VALUE on field time, and RTSP client or server
     * errors give STORAGE_UNAVAILABLE.
     */
    private Pair<OutgoingRtspSession, DecoderInternalSession> initPlayback(
            final DateTime seekTime, final Optional<Double> speedOpt, final RateController rateController,
            final CountDownLatch firstFrameDecodedLatch) {

        checkNotNull(seekTime);
        checkNotNull(firstFrameDecodedLatch);

        final URI playbackUri = coreGateway.getClipsDelegate().getPlaybackUri(
            getDataSourceId().get(), seekTime.toGregorianCalendar()).orNull();

        if (playbackUri == null) {
            final String errorMessage = String.format("No clips available at that time [%s]",
                seekTime.toString());
            final SerenityError serenityError = SerenityError.builder()
                .code(SerenityCode.INVALID_VALUE).field("time").message(errorMessage).build();

            throw new ForbiddenOperationException(serenityError, errorMessage);
        }

        LOG.info("Seeking to {} ({})", seekTime, seekTime.getMillis());

        try {
            final RtspClient rtspClient = new RtspClient(playbackUri);
            rtspClient.inititialize();

            final OutgoingRtspSession newProxy =
                new RecordedOutgoingRtspSession(rtspClient, playbackUri, sessionManager);

            newProxy.init();
            final DecoderInternalSession newDecoder =
                DecoderInternalSession.buildRecordedDecoder(newProxy, getDataSourceId().get(),
                    rateController, firstFrameDecodedLatch);

            final RtspRequestBuilder reqBuilder = new RtspRequestBuilder(
                RtspMethods.PLAY, newProxy.getContentBase());

            // Without a speed, neither the Frames header nor a scale is added.
            if (speedOpt.isPresent()) {
                final double speed = speedOpt.get();
                final double absSpeed = Math.abs(speed);

                // A speed of 1.0 or -1.2 gets Frames: all; an absolute speed of 1.5 or more asks
                // for intra frames at a spaced interval.
                if (absSpeed < MAX_ALL_FRAMES_SPEED) {
                    // Let the decoder pull all frames off the replicator queue
                    reqBuilder.header("Frames", "all");
                } else {
                    final int interval = getIntervalFromSpeed(absSpeed);
                    reqBuilder.header("Frames", String.format("intra/%d", interval));
                }

                // Only the direction is sent as scale: 0.0 and any positive speed give 1.0, and
                // negative speeds give -1.0. Double.compare counts -0.0 as negative.
                if (Double.compare(speed, 0.0) >= 0) {
                    reqBuilder.scale(1.0);
                } else {
                    reqBuilder.scale(-1.0);
                }
            }

            reqBuilder.range(Range.fromStartTime(seekTime.toGregorianCalendar()));
            reqBuilder.header("Rate-Control", "no");

            newProxy.play(reqBuilder.build());
            return Pair.of(newProxy, newDecoder);
        } catch (RtspClientException | RtspServerException ex) {
            final SerenityError serenityError = SerenityError.builder()
                .code(SerenityCode.STORAGE_UNAVAILABLE).build();

            throw new ForbiddenOperationException(serenityError, ex);
        }
    }

    public synchronized boolean isEndOfStream() {
        if (decoder != null) {
            return !decoder.isStillStreaming();
        }
        // return false to avoid ending the stream if we don't have a decoder
        return false;
    }

    /**
     * A count of one, so the first decoded frame releases the wait in play.
     */
    CountDownLatch createFirstFrameDecodedCountDownLatch() {
        return new CountDownLatch(1);
    }

    @Override
    public void receiveSessionEndedNotification() {
        LOG.info("MJPEG Client Session [{}] for user [{}] on datasource [{}] timed out",
                 getSessionId(),
                 getUserName().or(""),
                 getDataSourceId().or(""));
    }

    @Override
    public boolean isMjpegSession() {
        return true;
    }

    @Override
    public boolean isRtspSession() {
        return false;
    }

    synchronized SessionStateEnum getSessionState() {
        return currentState;
    }
}
