/*
 * Serves RTSP playback of recorded media for requests whose path starts with /control and contains
 * /playback. DESCRIBE asks the recorder for the stream configuration and answers with an SDP.
 * SETUP creates a JudiPlaybackSession, or reuses the one named in the Session header, and adds one
 * track to it. PLAY, PAUSE and TEARDOWN then look that session up by id in the shared session
 * manager. start() must run before a SETUP without a session, since only it builds the resource
 * pool. View started, stopped and denied events are published only when the URI carries a user.
 */
package com.meldavik.vms.vxs.rtsp.playback;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.meldavik.stargate.media.rtsp.server.Preconditions.checkBadRequest;
import static com.meldavik.stargate.media.rtsp.server.Preconditions.checkSession;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.GenericPacketizer;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.server.AbstractRtspHandler;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.media.services.rtsp.RtspTrack;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.session.management.api.VmsSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.rtsp.server.EncoderPool;

import io.netty.channel.Channel;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-stream state itself: each stream's state lives in JudiPlaybackSession objects kept
 * by the session manager.
 */
@Component
public class JudiRtspPlaybackHandler extends AbstractRtspHandler implements SelectiveRtspHandler
{

    private static final Logger LOG =
        LoggerFactory.getLogger(JudiRtspPlaybackHandler.class);

    /**
     * Sent verbatim in the Public header of every OPTIONS response, so a method handled here but
     * not listed is not advertised to clients.
     */
    private static final String OPTIONS = "OPTIONS, DESCRIBE, SETUP, PAUSE, PLAY, TEARDOWN, GET_PARAMETER";

    /**
     * Collaborators are assigned once in the constructor; resourcePool is the exception and is
     * assigned later, in start().
     */
    private Recorder recorderClient;
    private SessionManager sessionManager;
    private ResourceManager resourceManager;
    /**
     * Stays null until start() runs; handleSetup reads it whenever a SETUP arrives without a
     * Session header.
     */
    private ResourcePool resourcePool;
    private SharedBandwidthPool bandwidthPool;
    private EventManager eventManager;
    private EncoderPool encoderPool;
    private ProductInformation productInfo;
    private Authorization auth;

    /**
     * The bandwidth pool supplier is resolved once, here, so every session this handler creates is
     * handed the same pool instance.
     */
    @Inject
    public JudiRtspPlaybackHandler(
        SessionManager sessionManager,
        Recorder recorder,
        ResourceManager resourceManager,
        Supplier<SharedBandwidthPool> sharedBandwidthPool,
        EventManager em,
        EncoderPool encoderPool,
        ProductInformation productInfo,
        Authorization auth)
    {
        this.sessionManager = sessionManager;
        recorderClient = recorder;
        this.resourceManager = resourceManager;
        bandwidthPool = sharedBandwidthPool.get();
        eventManager = em;
        this.encoderPool = encoderPool;
        this.productInfo = productInfo;
        this.auth = auth;
    }

    @Activate
    public void start()
    {
        // Caps checkouts at a count of 32 and a CPU load figure of 85. The exception factory gives
        // refusals the NOT_ENOUGH_BANDWIDTH status, which is the status filterThrownException
        // reacts to by publishing a view-denied event.
        resourcePool = resourceManager.poolBuilder(
            m -> new RtspServerException(RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH, m))
            .limitByCount(32)
            .limitByLoad(LoadType.CPU, 85)
            .build();

        // Registers this object's @Command methods, such as stats, with the shell.
        CommandHandlerUtil.registerHandlers(this);
    }

    /**
     * Runs ahead of each method handler. Any request with a Session header passes its lookup
     * through checkSession and then refreshes the session, so any request works as a keep-alive.
     * It never supplies a response of its own.
     */
    @Override
    public Optional<RtspResponse> beforeHandle(RtspRequest request) throws Exception
    {
        Optional<Session> sessionOpt = request.getSession();
        if (sessionOpt.isPresent())
        {
            Optional<VmsSession> session = sessionManager.getSession(sessionOpt.get().id());
            checkSession(session).refresh();
        }

        return Optional.empty();
    }

    /**
     * The last recorder argument is true only for a positive URI scale, so a scale of 0 or below
     * is requested as non-forward. Parse and SDP failures map to the default server-error status;
     * recorder failures map to NOT_FOUND.
     */
    @Override
    public RtspResponse handleDescribe(RtspRequest request)
    {
        try
        {
            checkNotNull(request);

            PlaybackRtspUri uri = PlaybackRtspUri.fromURI(request.uri());

            LOG.debug("Handling describe for {}", uri);

            int track = uri.trackNumber();
            StreamConfiguration config = recorderClient.streamConfiguration(uri.dataSourceId(),
                uri.startTime(), uri.endTime(), uri.mediaSource(), uri.isTranscoded(),
                uri.scale() > 0);

            return RtspResponse.builder()
                .content(createSdp(config, uri, track))
                .build();
        }
        catch (ParseException | SdpException e)
        {
            throw new RtspServerException(e);
        }
        catch (RecorderException e)
        {
            throw new RtspServerException(RtspResponseStatuses.NOT_FOUND, e);
        }
    }

    /**
     * Acts only as a keep-alive: beforeHandle has already refreshed the session, and this method
     * just echoes the Session header back.
     */
    @Override
    public RtspResponse handleGetParameter(RtspRequest request)
    {
        checkBadRequest(request.getSession().isPresent(), "Session header not found");
        return RtspResponse.builder().session(request.getSession().get()).build();
    }

    @Override
    public RtspResponse handleOptions(RtspRequest request)
    {
        return RtspResponse.builder().setPublic(OPTIONS).build();
    }

    @Override
    public RtspResponse handlePause(RtspRequest request)
    {
        // The header check runs before the stopwatch starts; after it, the finally block logs the
        // elapsed time even when checkSession rejects the id.
        checkBadRequest(request.getSession().isPresent(), "Session header not found");
        Stopwatch sw = Stopwatch.createStarted();
        try
        {
            Session session = request.getSession().get();
            Optional<JudiPlaybackSession> sessionOpt =
                sessionManager.getSession(session.id(), JudiPlaybackSession.class);

            checkSession(sessionOpt).pause();
        }
        finally
        {
            LOG.debug("Pause request took {} msecs", sw.elapsed(TimeUnit.MILLISECONDS));
        }

        return RtspResponse.builder(RtspResponseStatuses.OK).build();
    }

    @Override
    public RtspResponse handlePlay(RtspRequest request)
    {

        LOG.info("BEGIN - Handle PLAY Request [{}]", request.toString());
        checkBadRequest(request.getSession().isPresent(), "Session header not found");
        // Closed by try-with-resources, so the timing logger is ended on every exit, including
        // thrown exceptions.
        try (SteppedTimeLogger logger =
            new SteppedTimeLogger(LOG, 150, "PLAY on %s", request.uri()))
        {
            Session session = request.getSession().get();
            Optional<JudiPlaybackSession> sessionOpt =
                sessionManager.getSession(session.id(), JudiPlaybackSession.class);

            // Must run before sessionOpt.get() further down, which has no check of its own.
            checkSession(sessionOpt);

            PlaybackRtspUri uri = PlaybackRtspUri.fromURI(request.uri());

            Optional<Range> rangeOpt = Optional.empty();

            RtspResponse.RtspResponseBuilder response =
                RtspResponse.builder().session(session.id());

            // Without a Range header, rangeOpt stays empty and no Range is echoed.
            if (request.getRange().isPresent())
            {
                String rangeHeader = request.getRange().get();

                // A "clock=" range carries absolute times and is echoed unchanged. Any other form,
                // such as "npt=0-", is replaced by a range from the URI's start time, and the
                // reply always reports npt 0 to 60.
                if (rangeHeader.startsWith("clock"))
                {
                    // Use Range given from clock designation
                    rangeOpt = request.getRangeAsInst();

                    // respond with same Range header value
                    response.addHeaderValue("Range", request.getRange().get());
                }
                else
                {
                    // build a range starting at the URI's start time
                    rangeOpt = Optional.of(Range.fromStartTime(uri.startTime()));
                    response.addHeaderValue("Range", "npt=0.000-60.000");
                }
            }
            Optional<String> framesHdr = request.getHeader("Frames");
            // speedOpt keeps whether a Scale header was sent at all, while scale falls back to 1.0
            // for the logic below.
            Optional<Double> speedOpt = request.getScale();
            Optional<Long> intervalOpt = Optional.empty();

            double scale = request.getScale()
                .orElse(1.0);

            boolean keyFramesOnly = false;
            // "intra" asks for key frames only, and "intra/500" also sets an interval of 500; a
            // non-numeric suffix makes parseLong throw. A Frames header that does not start with
            // "intra" gives false even when playing in reverse.
            if (framesHdr.isPresent())
            {
                String frames = framesHdr.get();
                if (frames.startsWith("intra"))
                {
                    keyFramesOnly = true;
                    if (frames.contains("/"))
                    {
                        intervalOpt = Optional.of(Long.parseLong(frames.split("/")[1]));
                    }
                }
            }
            else
            {
                // With no Frames header, reverse playback switches to key frames only: Scale -2.0
                // gives true, and Scale 1.0 or no Scale gives false.
                keyFramesOnly = scale < 0.0;
            }

            Optional<String> rcHdr = request.getHeader("Rate-Control");

            try
            {
                LOG.info("Starting PLAY with Range [{}], Speed [{}], Key Frame Only [{}], " +
                                       "Interval [{}], Rate Control [{}], CSeq [{}], Scale [{}]",
                    rangeOpt, speedOpt, keyFramesOnly, intervalOpt, rcHdr, request.getCSeq().get(), scale);
                JudiPlaybackSession judiPlaybackSession = sessionOpt.get();
                // Note: We only generate an RTP-Info header for the ACC player, not for all RTSP clients.
                boolean createRtpInfoHeader = shouldCreateRtpInfoHeader(request);
                // Rate control is off only for a Rate-Control value equal to "no" in any case; an
                // absent header or any other value keeps it on. CSeq must be present and numeric,
                // or get() or parseInt throws.
                judiPlaybackSession.play(rangeOpt, speedOpt, keyFramesOnly, intervalOpt,
                    rcHdr.orElse("yes").equalsIgnoreCase("no") ? false : true,
                    Integer.parseInt(request.getCSeq().get()),
                    scale, createRtpInfoHeader);

                // Runs after play() because the header is built from the session's first-packet
                // info.
                addRtpInfoHeaderIfNeeded(createRtpInfoHeader, request, judiPlaybackSession, response);
            }
            catch (RecorderException e)
            {
                LOG.debug("Caught exception while PLAYing", e);
                // Recorder failures during play surface to the client as resource-not-found.
                throw new ResourceNotFoundException("Could not seek to requested time", e);
            }

            // Echoes the requested Scale, or 1.0 when the client sent none.
            response.addHeaderValue("Scale", speedOpt.orElse(1.0));

            // The event carries the URI's start time, not the start of any Range header.
            sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STARTED,
                uri.startTime());

            LOG.info("END - Handle PLAY Request [{}]", request.toString());
            return response.build();
        }

    }

    /**
     * Authorization is checked before any parsing of headers or checkout, so a refused client gets
     * 401 and no session is created. The Transport header and channel attributes must be present,
     * or get() throws.
     */
    public RtspResponse handleSetup(RtspRequest request) throws Exception
    {
        PlaybackRtspUri uri = PlaybackRtspUri.fromURI(request.uri());

        LOG.debug("Handling setup for {}", uri);

        if (!hasPortalPlaybackPermission(uri))
        {
            return RtspResponse.builder(RtspResponseStatuses.UNAUTHORIZED).build();
        }

        TransportParameters tp = TransportParameters.parse(request.getTransport().get());
        Channel ch = request.getAttribute(ServerRequestAttrs.CHANNEL, Channel.class).get();
        InetSocketAddress remoteAddr =
            request.getAttribute(ServerRequestAttrs.REMOTE_ADDRESS, InetSocketAddress.class).get();
        InetSocketAddress localAddr =
            request.getAttribute(ServerRequestAttrs.LOCAL_ADDRESS, InetSocketAddress.class).get();

        JudiPlaybackSession session;
        // A second SETUP carrying the Session header adds another track to the existing session
        // instead of checking out another resource.
        if (request.getSession().isPresent())
        {
            session = sessionManager
                .getSession(request.getSession().get().id(), JudiPlaybackSession.class).get();
        }
        else
        {
            // Waits at most 50 milliseconds for a pool resource; the session is handed the
            // resource and registered with the manager before any track is added.
            Resource resource = resourcePool.tryCheckout(
                50L, TimeUnit.MILLISECONDS);

            session = new JudiPlaybackSession(uri.dataSourceId(), recorderClient, resource,
                remoteAddr.getHostString(), bandwidthPool, uri.isTranscoded(),
                uri.transcodedMbps(), uri.transcodeWidth(), uri.reservationId(),
                encoderPool);

            sessionManager.addSession(session);
        }
        // The data source id is a String, so this concatenates: id "ds" with track 2 gives "ds2".
        String trackId = uri.dataSourceId() + uri.trackNumber();
        MediaSourceEnum mediaSrc = uri.mediaSource()
            .orElseThrow(() -> new BadRequestException("Invalid uri -- must specify media src"));
        RtspTrack track = RtspTrack.setup(trackId, tp, ch, remoteAddr, localAddr);
        session.addTrack(trackId, uri.trackNumber(), mediaSrc, track);
        // The Transport header is taken from the set-up track, so it reflects what RtspTrack.setup
        // negotiated rather than the request's values.
        return RtspResponse.builder()
            .transport(track.getTransportParameters().toString())
            .session(session.getSessionId())
            .build();
    }

    public RtspResponse handleTeardown(RtspRequest request)
    {
        checkBadRequest(request.getSession().isPresent(), "No session header present");
        // The session is removed before the URI is parsed; the stopped event carries no time
        // property.
        sessionManager.removeSession(request.getSession().get().id());
        PlaybackRtspUri uri = PlaybackRtspUri.fromURI(request.uri());
        sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STOPPED);
        return RtspResponse.builder().build();
    }

    @Override
    public void shutdown()
    {
        LOG.info("Shutting down rtsp handler");
    }

    /**
     * Origin id and version both come from System.nanoTime(), read twice, so they need not be
     * equal. The URI host serves as both origin and connection address, and the session-level
     * control attribute is the full request URI.
     */
    private SessionDescription createSdp(
        StreamConfiguration config,
        PlaybackRtspUri uri,
        int requestedTrack)
        throws ParseException, SdpException
    {
        checkNotNull(uri);
        checkNotNull(config);

        final String ip = uri.raw().getHost();
        SdpFactory factory = SdpFactory.getInstance();
        SessionDescription sdp = factory.createSessionDescription();
        sdp.setOrigin(factory.createOrigin("-",
            System.nanoTime(),
            System.nanoTime(),
            "IN",
            "IP4",
            ip));

        sdp.setSessionName(factory
            .createSessionName("Session streamed by Meldavik VideoXpert Playback server"));

        sdp.setInfo(factory.createInfo("A recorded media session from a source device"));

        sdp.setConnection(factory.createConnection(ip));
        sdp.setAttribute("control", uri.raw().toString());

        Vector<MediaDescription> descriptions;
        if (uri.isTranscoded())
        {
            descriptions = buildTranscodedMediaDescriptions(config, uri, factory);
        }
        else
        {
            descriptions = buildMediaDescriptions(config, uri, factory);
        }

        sdp.setMediaDescriptions(descriptions);

        return sdp;
    }

    /**
     * One encoder is reserved for all tracks together, and every track shares its media type under
     * dynamic payload 96 with a 90000 clock. Each track's control URI embeds the encoder id.
     * Tracks are numbered from 1 to the track count, so a count of 0 still reserves an encoder but
     * yields no descriptions.
     */
    private Vector<MediaDescription> buildTranscodedMediaDescriptions(StreamConfiguration config,
        PlaybackRtspUri uri, SdpFactory factory)
        throws SdpException
    {
        Vector<MediaDescription> descriptions = new Vector<>();
        EncoderPool.ReservedEncoder encoder = encoderPool.reserveEncoder(config.getTrackCount());
        final MediaType type = encoder.getEncoderInfo().getMediaType();
        for (int i = 1; i <= config.getTrackCount(); i++)
        {
            final MediaDescription newDesc =
                factory.createMediaDescription(type.type(), 0, 1, "RTP/AVP", new String[]{"96"});
            newDesc.setAttribute("control",
                uri.createTrackUri("/media", i, config.getMediaSource(), encoder.getId())
                    .toString());
            newDesc.setAttribute("rtpmap", String.format("96 %s/90000", type.subtype()));
            descriptions.add(newDesc);
        }
        return descriptions;
    }

    /**
     * The recorded codec string is parsed as a media type, so "video/H264" gives type video and
     * rtpmap "96 H264/90000". Per-track codec parameters are looked up by the same 1-based track
     * number used in the control URI.
     */
    private Vector<MediaDescription> buildMediaDescriptions(StreamConfiguration config,
        PlaybackRtspUri uri, SdpFactory factory)
        throws SdpException
    {
        Vector<MediaDescription> descriptions = new Vector<>();

        MediaType type = MediaType.parse(config.getCodec());
        for (int i = 1; i <= config.getTrackCount(); i++)
        {
            final int requestedTrack = i;
            Optional<String> fmtp = config.getTrackCodecParameters()
                .map(fmtps -> fmtps.get(requestedTrack));

            // MJPEG uses static RTP payload type 26, which needs no rtpmap or fmtp.
            if (type.is(MediaTypes.MJPEG))
            {
                final MediaDescription newDesc =
                    factory.createMediaDescription(type.type(), 0, 1, "RTP/AVP", new String[]{"26"});
                newDesc.setAttribute("control",
                    uri.createTrackUri("/media", i, config.getMediaSource(), "").toString());

                descriptions.add(newDesc);
            }
            else
            {
                final MediaDescription newDesc =
                    factory.createMediaDescription(type.type(), 0, 1, "RTP/AVP", new String[]{"96"});
                newDesc.setAttribute("control",
                    uri.createTrackUri("/media", i, config.getMediaSource(), "").toString());
                // Types other than video, audio and application still get a description, but with
                // no rtpmap.
                switch (type.type().toLowerCase(Locale.ROOT))
                {
                    case "video":
                        newDesc.setAttribute("rtpmap",
                            String.format("96 %s/90000", type.subtype()));

                        // Pass the recorded codec parameters through as fmtp for untranscoded streams
                        if (!uri.isTranscoded() && !Strings.isNullOrEmpty(fmtp.orElse(null)))
                        {
                            Matcher matcher = FMTP_PATTERN.matcher(fmtp.get());
                            if (matcher.find())
                            {
                                newDesc.setAttribute("fmtp",
                                    String.format("96 %s", matcher.group(2)));
                            }

                        }

                        break;
                    case "audio":
                        // For audio, the stored parameter string itself supplies the rtpmap
                        // encoding, once the optional prefix and payload number are stripped.
                        final Matcher matcher = FMTP_PATTERN.matcher(fmtp.get());
                        if (matcher.find())
                        {
                            String rtpmap = String.format("96 %s", matcher.group(2));
                            newDesc.setAttribute("rtpmap", rtpmap);
                        }

                        break;
                    case "application":
                        newDesc.setAttribute("rtpmap",
                            String.format("96 %s/90000", type.subtype()));

                        break;
                    default:
                        LOG.debug("How did we record something other than video or audio? ({})", type);
                }

                descriptions.add(newDesc);
            }
        }
        return descriptions;
    }

    /**
     * Both the "fmtp: " prefix and the leading payload digits are optional, and group 2 takes the
     * rest of the line. Any single-line input therefore matches: "packetization-mode=1" gives an
     * empty group 1, and the whole string becomes group 2.
     */
    private static final Pattern FMTP_PATTERN = Pattern.compile("^(?:fmtp: )?(\\d*)?\\s*(.*)$");

    /**
     * Prints one row per playback session and then a totals row. In the totals row, the bit-rate
     * column holds the summed rates and the Data Source ID column holds the session count.
     */
    @Command(name = "ps", description = "Prints current playback session stats")
    public void stats(ShellPrintWriter printWriter)
    {
        OutputTable table = OutputTable.builder()
            .title("Playback Session Stats")
            .column("Session ID", "%s")
            .column("Session Bit Rate", "%s")
            .column("Data Source ID", "%s")
            .column("Client IP", "%s")
            .shellPrintWriter(printWriter)
            .build();

        Collection<JudiPlaybackSession> sessions =
            sessionManager.getSessionsOfType(JudiPlaybackSession.class);
        for (JudiPlaybackSession session : sessions)
        {
            table.addRow(session.getSessionId(),
                AutoScale.bitrate(session.getSessionBitRate()),
                session.getDataSourceId(),
                session.getRemoteHost());
        }

        table.addRow("Totals",
            AutoScale.bitrate(sessions.stream()
                .mapToDouble(JudiPlaybackSession::getSessionBitRate)
                .sum()),
            Integer.toString(sessions.size()),
            "");

        table.print();
    }

    private void sendEvent(PlaybackRtspUri uri, InternalSituationTypeEnum situation)
    {
        sendEvent(uri, situation, null);
    }

    /**
     * Nothing is published when the URI has no user. A null time simply omits the TIME property,
     * which is how the two-argument overload uses it.
     */
    private void sendEvent(PlaybackRtspUri uri, InternalSituationTypeEnum situation, DateTime time)
    {
        uri.getUser().ifPresent(user -> {
            SerenityEvent.Builder event = SerenityEvent.builder()
                .situation(situation)
                .addProperties(EventPropertyKey.DATA_SOURCE_ID, uri.dataSourceId())
                .sourceUser(user);
            if (time != null)
            {
                event.addProperties(EventPropertyKey.TIME, time);
            }

            eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event.build());
        });
    }

    /**
     * The path must begin with /control and contain /playback anywhere after that:
     * "/control/playback" matches, but "/playback/control" does not.
     */
    @Override
    public boolean handles(RtspRequest req)
    {
        final String path =  req.uri().getPath();
        LOG.info("Entering handles() with RTSP Request [{}]", req.toString());
        return path.startsWith("/control") && path.contains("/playback");
    }

    /**
     * Only NOT_ENOUGH_BANDWIDTH, such as a resource pool refusal, triggers a view-denied event.
     * Every exception is returned unchanged, so the client still receives its status.
     */
    @Override
    public Exception filterThrownException(RtspRequest requestContext, Exception ex)
    {
        if (ex instanceof RtspServerException)
        {
            if (((RtspServerException) ex).getStatus() == RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH)
            {
                PlaybackRtspUri uri = PlaybackRtspUri.fromURI(requestContext.uri());
                sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_DENIED);
            }
        }
        return ex;
    }

    /**
     * Only web-socket URIs on a VXPRO product are checked against the authorization service, with
     * a null user when the URI has none. Every other combination is allowed.
     */
    public boolean hasPortalPlaybackPermission(PlaybackRtspUri uri)
    {
        LOG.debug("Check Portal Playback permission on URI: [{}], Is Web socket: [{}], ProductType [{}]",
            uri.toString(), uri.isWebSocket(), productInfo.getProductType());
        if (uri.isWebSocket()
            && productInfo.getProductType() == ProductInformation.ProductType.VXPRO)
        {
            return auth.authorizedForPlayback(uri.getUser().orElse(null), uri.dataSourceId());
        }
        return true;
    }

    /**
     * RTP-Info header should be created only if the ACC Server client executes the RTSP request for Playback.
     *
     * @return true if RTP-Info header should be generated. False otherwise.
     */
    private boolean shouldCreateRtpInfoHeader(RtspRequest request)
    {
        String userAgentHeader = request.getHeader("User-Agent").orElse(null);

        LOG.info("RTSP Client User-Agent Header value is [{}].", userAgentHeader);

        // The match is a case-sensitive substring test, so "AccServer/2" qualifies but "accserver"
        // does not.
        if ((userAgentHeader != null) && (userAgentHeader.contains("AccServer")))
        {
            LOG.warn("Creating RTP-Info header. Detected ACC Server User-Agent : [{}]", userAgentHeader);
            return true;
        }
        else
        {
            LOG.info("RTSP Client does not require RTP-Info header.");
            return false;
        }
    }

    /**
     * Builds a single RTP-Info entry for the request URI. Sequence 1234 and timestamp 5678 give
     * "url=<request uri>;seq=1234;rtptime=5678". When no first-packet info exists, the header is
     * left off but the PLAY still succeeds.
     */
    private void addRtpInfoHeaderIfNeeded(final boolean createRtpInfoHeader, final RtspRequest request, final JudiPlaybackSession judiPlaybackSession, RtspResponse.RtspResponseBuilder builder)
    {
        if (!createRtpInfoHeader)
        {
            LOG.info("Skipping RTP-Info header. RTSP client does not require header.");
            return;
        }

        GenericPacketizer.FirstPacketInfo firstPacketInfo = judiPlaybackSession.getFirstPacketInfo().orElse(null);
        if (firstPacketInfo == null)
        {
            LOG.error("Skipping RTP-Info header. RTSP client requires header but the first packet info is unexpectedly absent.");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("url=");
        sb.append(request.uri().toString());
        sb.append(";"); //semi-colon to separate the track info fields
        sb.append("seq=");
        sb.append(firstPacketInfo.getPacketSequenceNumber());
        sb.append(";");
        sb.append("rtptime=");
        sb.append(firstPacketInfo.getRtpTimestamp());


        String rtpInfo = sb.toString();
        LOG.info("Setting PLAY RTP-Info header with [{}]", rtpInfo);
        builder.addHeaderValue("RTP-Info", rtpInfo);
    }

}
