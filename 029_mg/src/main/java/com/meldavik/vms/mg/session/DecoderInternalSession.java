/*
 * Wraps an RTSP proxy session in a decoding pipeline so callers can read the most recent decoded
 * frame from a data source. Two static factories build it. getOrInitLiveDecoder creates one live
 * decoder per proxy base URI and registers it with the session manager. buildRecordedDecoder
 * creates an unregistered playback decoder that paces frames and releases a latch once frames come
 * out of the decoder. Both negotiate with the proxy through setupProxySession, pick a video track
 * from the SDP, and start a pipeline that runs from the RTP source through the health monitor and
 * depacketizer into the decoder. getLatestDecodedImage reads from that decoder, isStillStreaming
 * asks the monitor, and shutdown stops the pipeline.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.transcode.IframeVideoDecoder;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DecoderInternalSession extends AbstractIncomingSession {

    private static final Logger LOG = LoggerFactory.getLogger(DecoderInternalSession.class);

    /**
     * Session timeout handed to the superclass constructor, which decides how the value is
     * interpreted.
     */
    private static final long DECODER_SESSION_TIMEOUT = 15;

    /**
     * SETUP requests RTP interleaved over the RTSP connection on channel pair 1 and 2, so media
     * flows back over the proxy's control connection.
     */
    private static final TransportParameters INTERLEAVED_TRANSPORT_PARAMETERS =
            TransportParameters.builder().transportType(TransportTypeEnum.RTSP_INTERLEAVED).interleavedChannels(Pair.of(1, 2)).build();

    /**
     * Timeout given to every PipelineHealthMonitor built here; isStillStreaming reports that
     * monitor's health.
     */
    private static final Duration HEALTH_MONITOR_TIMEOUT = Duration.standardSeconds(5);

    private final VideoDecoder decoder;
    private final Pipeline pipeline;
    private final PipelineHealthMonitor monitor;

    /**
     * Used by the recorded path, where the superclass chooses the session id; only the data source
     * id is set, and the other optional fields stay absent.
     */
    private DecoderInternalSession(Pipeline pipeline, VideoDecoder decoder, String dataSourceId, PipelineHealthMonitor monitor) {
        super(Optional.<String>fromNullable(dataSourceId), Optional.<String>absent(), Optional.<String>absent(),
                Optional.<String>absent(), DECODER_SESSION_TIMEOUT);
        this.decoder = decoder;
        this.pipeline = pipeline;
        this.monitor = monitor;
    }

    /**
     * Used by the live path so the session is stored under the derived id that
     * getOrInitLiveDecoder later looks up.
     */
    private DecoderInternalSession(Pipeline pipeline, VideoDecoder decoder, String dataSourceId, PipelineHealthMonitor monitor,
                                   String sessionId) {
        super(sessionId, Optional.<String>fromNullable(dataSourceId), Optional.<String>absent(), Optional.<String>absent(),
                Optional.<String>absent(), DECODER_SESSION_TIMEOUT);
        this.decoder = decoder;
        this.pipeline = pipeline;
        this.monitor = monitor;
    }

    @Override
    public boolean isMjpegSession() {
        return false;
    }

    @Override
    public boolean isRtspSession() {
        return false;
    }

    @Override
    public double getSessionBitRate() {
        return 0;
    }

    /**
     * Only stops the pipeline; the session is not removed from any session manager here.
     */
    @Override
    public void shutdown() {
        LOG.debug("Shutting down Decoder Internal Session {}",
                getSessionId());
        pipeline.stop();
    }

    /**
     * Absent whenever the decoder returns null, for example before any frame has been decoded.
     */
    public Optional<WrappedBuffer> getLatestDecodedImage() {
        return Optional.<WrappedBuffer>fromNullable(decoder.getLatestDecodedBuffer());
    }

    public static DecoderInternalSession getOrInitLiveDecoder(SessionManager sessionManager,
                                                              OutgoingRtspSession rtspSession, String dataSourceId) {
        checkNotNull(sessionManager);
        checkNotNull(rtspSession);
        checkNotNull(dataSourceId);

        // Keying on the proxy base URI means every caller for the same proxy stream shares one
        // live decoder.
        String sessionId = rtspSession.getBaseUri().toString() + "_decoder";

        LOG.trace("Getting DecoderInternalSession for dataSourceId {}, sessionId {}", dataSourceId, sessionId);

        // Double-checked creation: the unlocked check is the fast path for an existing decoder,
        // and the lock is class-wide, so creation of all live decoders is serialized.
        if (!sessionManager.hasClientSession(sessionId)) {
            synchronized (DecoderInternalSession.class) {
                // Re-check under the lock so only one live decoder is created per session id
                if (!sessionManager.hasClientSession(sessionId)) {
                    MediaSubsession mediaSession = setupProxySession(rtspSession);
                    // Multicast pipes are connected after SETUP succeeded, before the pipeline
                    // begins reading from the RTP source.
                    if (rtspSession.getTransportType() == TransportTypeEnum.UDP_MULTICAST) {
                        rtspSession.connectMulticastPipesIfNeeded();
                    }

                    RtspControlUri controlUri = mediaSession.getControlUri();
                    MediaType mediaType = controlUri.getMediaType();
                    VideoDecoder decoder = new IframeVideoDecoder(mediaType, controlUri.getFmtp());

                    PipelineHealthMonitor healthMonitor =
                            new PipelineHealthMonitor(HEALTH_MONITOR_TIMEOUT, "Live decoder");

                    // Live pipeline ends at the decoder as sink, with no rate control and the
                    // depacketizer's default clock.
                    final Pipeline pipeline = Pipeline.builder()
                            .source(mediaSession.createRtpSource())
                            .transform(healthMonitor)
                            .transform(MediaDepacketizer.getDepacketizerFor(mediaType))
                            .sink(decoder)
                            .build();
                    // Started before registration, so any session another thread finds in the
                    // manager already has a running pipeline.
                    pipeline.start();

                    DecoderInternalSession session = new DecoderInternalSession(pipeline, decoder, dataSourceId, healthMonitor, sessionId);
                    LOG.debug("Created Live Decoder Internal Session {}",
                            session.getSessionId());
                    sessionManager.addClientSession(session);
                    return session;
                }
            }
        }
        // Reached when the session already existed or another thread created it while this one
        // waited on the lock; the cast relies on only this class registering ids ending in
        // _decoder.
        return (DecoderInternalSession) sessionManager.getClientSession(sessionId).get();
    }

    /**
     * The returned session is not added to a session manager, so the caller owns it and must call
     * shutdown to stop its pipeline.
     */
    public static DecoderInternalSession buildRecordedDecoder(OutgoingRtspSession proxy, String dataSourceId,
                                                              RateController rateController,
                                                              CountDownLatch firstFrameDecodedLatch) {
        checkNotNull(proxy);
        checkNotNull(dataSourceId);
        checkNotNull(rateController);
        checkNotNull(firstFrameDecodedLatch);

        MediaSubsession mediaSession = setupProxySession(proxy);
        RtspControlUri controlUri = mediaSession.getControlUri();
        MediaType mediaType = controlUri.getMediaType();
        VideoDecoder decoder = new IframeVideoDecoder(mediaType, controlUri.getFmtp());

        PipelineHealthMonitor healthMonitor =
                new PipelineHealthMonitor(HEALTH_MONITOR_TIMEOUT, "Recorded decoder");

        CountDownLatchTransform firstFrameDecodedMonitor = new CountDownLatchTransform(firstFrameDecodedLatch);

        // Order matters: the playback clock drives depacketizer timing, the rate controller paces
        // frames before decoding, and the latch transform sits after the decoder so it fires only
        // on decoder output.
        final Pipeline pipeline = Pipeline.builder()
                .source(mediaSession.createRtpSource())
                .transform(healthMonitor)
                .transform(MediaDepacketizer.getDepacketizerFor(mediaType, new PlaybackRtpClock()))
                .transform(rateController)
                .transform(decoder)
                .sink(firstFrameDecodedMonitor)
                .build();
        pipeline.start();

        DecoderInternalSession session = new DecoderInternalSession(pipeline, decoder, dataSourceId, healthMonitor);
        LOG.debug("Created Recorded Decoder Internal Session {}",
                session.getSessionId());

        return session;
    }

    /**
     * Runs OPTIONS, DESCRIBE and SETUP in order, stopping at the first non-OK status; the
     * exception names the last request sent and its status, e.g. a failed DESCRIBE reports
     * DESCRIBE with that response's status.
     */
    private static MediaSubsession setupProxySession(OutgoingRtspSession proxy) {
        RtspRequest req = new RtspRequestBuilder(RtspMethods.OPTIONS, proxy.getContentBase()).build();
        RtspResponse resp = proxy.options(req);

        if (resp.status().equals(RtspResponseStatuses.OK)) {

            req = new RtspRequestBuilder(RtspMethods.DESCRIBE, proxy.getContentBase()).build();
            resp = proxy.describe(req);
            if (resp.status().equals(RtspResponseStatuses.OK)) {

                RtspControlUri control = getControlFromDescribeResponse(resp, proxy.getContentBase());

                req = new RtspRequestBuilder(RtspMethods.SETUP, control.getControlUri())
                        .transport(INTERLEAVED_TRANSPORT_PARAMETERS.toString())
                        .build();
                MediaSubsession session = proxy.setup(req);
                resp = session.getSetupResponse();
                if (resp.status().equals(RtspResponseStatuses.OK)) {
                    return session;
                }
            }
        }
        throw new RtspServerException(String.format("Failed to set up proxy session: %s returned %s", req.method(), resp.status()));
    }

    /**
     * Returns the first control, in the map's iteration order, that is a TRACK with a video media
     * type; no match throws, and SDP or URI parse failures are rethrown as RtspServerException
     * with the cause kept.
     */
    private static RtspControlUri getControlFromDescribeResponse(RtspResponse resp, URI contentBase) {
        try {
            SessionDescription sdp = resp.getContentAsSdp();
            Map<URI, RtspControlUri> controls = RtspUtils.parseSessionDescriptionControlUris(sdp, contentBase);

            for (RtspControlUri control : controls.values()) {
                if ((control.getControlType() == RtspControlUri.ControlType.TRACK) &&
                        (control.getMediaType().is(MediaType.ANY_VIDEO_TYPE))) {
                    return control;
                }
            }

            throw new RtspServerException("Could not select an appropriate url for this data source");
        } catch (ParseException | SdpException | URISyntaxException e) {
            throw new RtspServerException("Failed to parse control from SDP", e);
        }
    }

    /**
     * Only logs; a timed-out decoder's pipeline keeps running until shutdown is called.
     */
    @Override
    public void receiveSessionEndedNotification() {
        LOG.debug("Decoder session for {} timed out", getDataSourceId());
    }

    /**
     * Delegates to the health monitor that sits right after the RTP source, so it reflects whether
     * packets are still arriving from the proxy.
     */
    public boolean isStillStreaming() {
        return monitor.isHealthy();
    }

    /**
     * Counts the latch down for every buffer it receives, then forwards the buffer; once the latch
     * reaches zero, further countDown calls do nothing, so only the first decoded buffer releases
     * waiters.
     */
    private static class CountDownLatchTransform extends AbstractTransform {
        private final CountDownLatch latch;

        CountDownLatchTransform(CountDownLatch latch) {
            this.latch = checkNotNull(latch);
        }

        public boolean writeBuffer(WrappedBuffer buffer) {
            latch.countDown();
            return pushBuffer(buffer);
        }
    }

}
