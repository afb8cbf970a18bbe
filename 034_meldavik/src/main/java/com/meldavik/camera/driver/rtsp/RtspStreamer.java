/*
 * Drives one RTSP session with a camera and turns each track into a UDP receive pipeline. The
 * first call to getControlUris connects and sends OPTIONS and DESCRIBE, picks the UDP transport
 * and parses the track control URIs. It must come before setup, which sends SETUP per track and
 * builds an RTP/RTCP pipeline. After setup, start sends PLAY on the aggregate URI. The client,
 * session, source map and control-URI map are shared by setup, the keep-alive thread and stop.
 * stop tears everything down and clears the initialized flag, so the next getControlUris connects
 * again.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.capture.RtspCaptureUtils;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.RtpSourceFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.pipeline.transmission.UdpSink;
import com.meldavik.stargate.media.rtsp.MimeType;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable so try-with-resources calls stop through close.
 */
public class RtspStreamer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(RtspStreamer.class);
    /**
     * Multicast TTL requested only when multicast is forced and explicit multicast ports were
     * supplied.
     */
    private static final int DEFAULT_MULTICAST_TTL = 4;

    /**
     * DEFAULT lets the SDP choose the transport; MULTICAST and UNICAST force what SETUP asks for,
     * though the camera's answer can still switch it.
     */
    public enum TransportCoercion {
        DEFAULT,
        MULTICAST,
        UNICAST
    };

    /**
     * Provisional value from the coercion; init recomputes it from the chosen transport, and
     * createMulticastSource sets it true whenever a multicast source is built.
     */
    private boolean isMulticast;
    /**
     * AGGREGATE entry from the SDP, or rtspUri itself when the SDP has none; PLAY, keep-alives and
     * the teardown in stop all target it.
     */
    private RtspControlUri aggregateUri; 
    private final URI rtspUri;
    /**
     * Taken from each SETUP response and sent with every later SETUP, so all tracks share one
     * session; null until the first SETUP and again after stop.
     */
    private Session session;
    private RtspClient client;
    private KeepAlive keepAlives;
    private boolean disableRtspKeepAlives;
    /**
     * Keyed by track control URI; createMulticastSource may replace an entry with one carrying the
     * multicast endpoint.
     */
    private Map<URI, RtspControlUri> controlUris;
    /**
     * One UdpSource per set-up track, keyed by control URI; emptied by an aggregate teardown and
     * by stop.
     */
    private Map<URI,UdpSource> sources = new ConcurrentHashMap<>();
    private boolean initialized = false;
    private final boolean disableTcpKeepAlives;
    private Optional<Pair<Integer, Integer>> multicastPorts;
    /**
     * GET_PARAMETER when the OPTIONS response's Public header lists it, otherwise OPTIONS.
     */
    private HttpMethod keepAliveMethod;
    private TransportTypeEnum transportType;
    private Optional<Credentials> credentials;

    private TransportCoercion transportCoercion;

    private DiagnosticContext diagnosticContext;

    public RtspStreamer(URI rtspUri, Credentials credentials, boolean disableTcpKeepAlives, boolean disableRtspKeepAlives, TransportCoercion transportCoercion, Optional<Pair<Integer, Integer>> multicastPorts){
        this.transportCoercion = Preconditions.checkNotNull(transportCoercion);
        // Null credentials become an empty Optional, which makes init build an unauthenticated
        // client.
        this.credentials = Optional.ofNullable(credentials);
        this.rtspUri = Preconditions.checkNotNull(rtspUri);
        this.disableRtspKeepAlives = disableRtspKeepAlives;
        this.disableTcpKeepAlives = disableTcpKeepAlives;
        this.multicastPorts = multicastPorts;
        this.isMulticast = transportCoercion == TransportCoercion.MULTICAST;

        // Later filled with the chosen transport and keep-alive success or failure times.
        diagnosticContext = new DiagnosticContext("rtsp.streamer", rtspUri.toString());
    }


    public RtspStreamer(URI rtspUri, Credentials credentials) {
        this(rtspUri, credentials, false, false, TransportCoercion.DEFAULT, Optional.empty());
    }

    public RtspStreamer(URI rtspUri, TransportCoercion transportCoercion) {
        this(rtspUri, null, false, false, transportCoercion, Optional.empty());
    }

    public RtspStreamer(URI rtspUri){
        this(rtspUri,null,false, false, TransportCoercion.DEFAULT, Optional.empty());
    }

    public boolean isMulticast(){
        return isMulticast;
    }

    /**
     * Also the only public path into init, so it must be called before setup, whose state check
     * needs initialized.
     */
    public Map<URI, RtspControlUri> getControlUris(){
        if(!initialized)
            init();
        return controlUris;
    }
    
    
    // Lazily connects to the camera and reads its session description;
    // a failed attempt leaves the streamer uninitialized so it can be run again.
    private void init(){
        try {
            
            if (credentials.isPresent()) {
                client = new RtspClient(rtspUri, new com.meldavik.stargate.media.Credentials(credentials.get().getUser(), credentials.get().getPassword()), disableTcpKeepAlives);
            } else {
                client = new RtspClient(rtspUri, disableTcpKeepAlives);
            }
            // The capture filter is installed before inititialize so it sees every response,
            // including OPTIONS and DESCRIBE.
            client.addResponseFilter(RtspCaptureUtils.newCaptureFilter(rtspUri.getHost()));
            client.inititialize();

            // the OPTIONS response tells us which keep alive method the server supports
            RtspRequest request = RtspRequest.builder(RtspMethods.OPTIONS, rtspUri).build();
            RtspResponse response = client.sendRequest(request);
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RtspClientException(String.format("OPTIONS to '%s' failed with: %s", rtspUri, response.status()));
            }
            // For example, a Public header of "OPTIONS, DESCRIBE, SETUP, GET_PARAMETER" gives
            // GET_PARAMETER; a missing header gives OPTIONS.
            this.keepAliveMethod = response.getPublic().map(p -> p.contains("GET_PARAMETER")).orElse(false) ? RtspMethods.GET_PARAMETER : RtspMethods.OPTIONS;

            // request information about this camera
            request = RtspRequest.builder(RtspMethods.DESCRIBE, rtspUri)
                    .accept(MimeType.ApplicationSDP)
                    .build();
            response = client.sendRequest(request);
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RtspClientException(String.format("DESCRIBE to '%s' failed with: %s", rtspUri, response.status()));
            }

            // get the base URI for all the URIs in this SDP
            URI baseRtspUri = RtspUtils.selectBaseUri(response, rtspUri);
            SessionDescription sdp = response.getContentAsSdp();

            // pick the transport type
            switch (transportCoercion) {
                // A forced coercion overrides whatever the SDP advertises; only DEFAULT reads the
                // transport from the SDP.
                case MULTICAST:
                    this.transportType = TransportTypeEnum.UDP_MULTICAST;
                    break;
                case UNICAST:
                    this.transportType = TransportTypeEnum.UDP_UNICAST;
                    break;
                default:
                    this.transportType = TransportTypeEnum.getTransportTypeFromSdp(sdp);
            }
            // Recomputed here so isMulticast matches the chosen transport even under DEFAULT
            // coercion.
            this.isMulticast = transportType == TransportTypeEnum.UDP_MULTICAST;
            diagnosticContext.put("transport", transportType);

            controlUris = RtspUtils.parseSessionDescriptionControlUris(sdp, baseRtspUri);

            // If several entries are AGGREGATE, the last one visited wins.
            for (RtspControlUri controlUri : controlUris.values()) {
                if (controlUri.getControlType() == RtspControlUri.ControlType.AGGREGATE) {
                    aggregateUri = controlUri;
                }
            }
            if (aggregateUri == null)
                aggregateUri = new RtspControlUri(rtspUri,Optional.empty(),RtspControlUri.ControlType.AGGREGATE);
            this.initialized = true;
        } catch (NoClassDefFoundError|RtspClientException|ParseException|SdpException|URISyntaxException|UnknownHostException e){
            LOG.warn("Threw while trying to initialize rtsp streamer to '{}', reason: {}", this.rtspUri,e.getMessage());
            this.initialized = false;
            if (client != null) {
                client.close();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>Using the {@code trackUri} and {@code rtpSink} here's what this method does:</p>
     * 
     * <ul>
     *   <li> Sends a SETUP command to {@code trackUri}
     *   <li> {@code trackUri} responds with one of two possible {@code Transport} headers:
     *     <ol>
     *       <li> Unicast:</br>
     *       {@code Transport: RTP/AVP/UDP;unicast;client_port=7000-7001,server_port=47000-47001,ssrc=994C}
     *         <ul>
     *           <li> Here the Netty application will receive RTP data on UDP port 7000 and RTCP data on UDP port 7001.
     *           <li> The camera is sending RTP data from UDP port 47000 and RTCP data from UDP port 47001.
     *         </ul>
     *       <li> Multicast:</br> 
     *       {@code Transport: RTP/AVP;multicast;destination=224.0.0.14;port=7000-7001;ttl=127}
     *         <ul>
     *           <li> Here the Netty application will receive RTP data on UDP port 7000 and RTCP data on UDP port 7001.
     *           <li> The camera has joined multicast group 224.0.0.14 and is sending data to that group on port 7000 for RTP and port 7001 for RTCP.
     *         </ul>
     *     </ol>
     *   <li> After {@code start()} the returned pipeline receives the RTP data</li>
     * </ul>
     * 
     * @param trackUri track 
     * @param rtpSink where to send the resulting RTP stream
     */
    public Pipeline setup(RtspControlUri trackUri, Sink rtpSink){
        return setup(trackUri, rtpSink, Optional.empty());
    }


    public Pipeline setup(RtspControlUri trackUri, Sink rtpSink, Sink rtcpSink){
        return setup(trackUri, rtpSink, Optional.of(rtcpSink));
    }


    /**
     * Each source call opens a path, and the transforms and sinks listed after it belong to that
     * path. Channel 0 carries RTP through an SSRC/payload-type filter, an optional quality monitor
     * and rtpSink. Channel 1 carries RTCP through the monitor's RTCP transform and the optional
     * rtcpSink.
     */
    private Pipeline setup(RtspControlUri trackUri, Sink rtpSink, Optional<Sink> rtcpSink){

        Preconditions.checkState(initialized, "Must be initialized before calling SETUP");

        UdpSource udpSource = null;
        Pipeline.Builder pipelineBuilder = Pipeline.builder();
        try {
            Pair<UdpSource, TransportParameters> setupPair = 
                this.transportType == TransportTypeEnum.UDP_UNICAST ? setupUnicast(trackUri) : setupMulticast(trackUri);
            
            udpSource = setupPair.getLeft();
            // Recorded before the pipeline is built so teardown and stop can shut it down; setting
            // up the same track again replaces the entry.
            sources.put(trackUri.getControlUri(), udpSource);
            
            String id = String.format("RtspStreamer for track %s (%s)", trackUri, transportType);
            TransportParameters responseParams = setupPair.getRight();

            pipelineBuilder.source(udpSource.getChannel(0),id);
            pipelineBuilder.transform(new RtpSourceFilter(responseParams.getSsrc(),trackUri.getPayloadType()));

            Optional<Transform> rtcpTransform = Optional.empty();
            final Optional<Pair<Integer,Integer>> serverPorts = responseParams.getServerPorts();
            // The monitor is added only when the response names server ports and the track has an
            // rtpmap. With server_port=47000-47001, reports go to the camera host on 47001 through
            // channel 1's socket.
            if (serverPorts.isPresent() && trackUri.getRtpMap().isPresent()){
                int port = serverPorts.get().getRight();
                // They also need the track's rtpmap, since the clock rate is required to
                // compute reception statistics.
                int clockRate = trackUri.getRtpMap().get().getClockRate();
                UdpSink rtcpUdpSink = new UdpSink(udpSource.getRawChannelForWrite(1), rtspUri.getHost(), port);
                RtcpReceiptionQualityMonitor monTrans =new RtcpReceiptionQualityMonitor(rtcpUdpSink, clockRate);
                pipelineBuilder.transform(monTrans);
                rtcpTransform = Optional.of(monTrans.getRtcpTransform());
            }

            pipelineBuilder.sink(rtpSink);
            pipelineBuilder.source(udpSource.getChannel(1));

            rtcpTransform.ifPresent(pipelineBuilder::transform);
            rtcpSink.ifPresent(pipelineBuilder::sink);

            // Started once, on the first successful setup, and shared by all tracks. With a 60 s
            // session timeout the period is 58 s, so each keep-alive arrives before the server
            // times the session out.
            if(keepAlives == null && !disableRtspKeepAlives){
                keepAlives = new KeepAlive(session.timeoutInSeconds() - 2);
                keepAlives.startAsync();
            }
            LOG.debug("Setup streamer track with {} and {} on {}", trackUri.getMediaType(), session, rtspUri);

            return pipelineBuilder.build();

        } catch(Exception e){
            // Closes the sockets opened for this track; shutdownSource ignores null when
            // setupUnicast or setupMulticast failed before returning a source.
            shutdownSource(udpSource);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends SET_PARAMETER to the base URI with the caller's headers and optional body; it adds the
     * session id only once a SETUP has succeeded. It needs a client from init and returns the
     * response unchecked.
     */
    protected RtspResponse setParameter(ImmutableMap<String,String> headers, Optional<String> body) throws RtspClientException{
        final RtspRequest request = new RtspRequest(RtspMethods.SET_PARAMETER, rtspUri);
        final HttpHeaders hdrs = new DefaultHttpHeaders();
        Objects.requireNonNull(headers).entrySet().forEach(e -> hdrs.add(e.getKey(), e.getValue()));
        request.setHeaders(hdrs);
        if (session != null) {
            request.setSession(session.id());
        }
        if (body.isPresent()) {
            request.setContent(body.get());
        }
        
        return client.sendRequest(request);
    }

    /**
     * Unlike start, this PLAY targets the base URI, carries no Range header and leaves the status
     * check to the caller.
     */
    protected RtspResponse play(ImmutableMap<String,String> headers) throws RtspClientException {

        final RtspRequest request = new RtspRequest(RtspMethods.PLAY, rtspUri);
        final HttpHeaders hdrs = new DefaultHttpHeaders();
        Objects.requireNonNull(headers).entrySet().forEach(e -> hdrs.add(e.getKey(), e.getValue()));
        request.setHeaders(hdrs);
        if (session != null) {
            request.setSession(session.id());
        }

        return client.sendRequest(request);
    }

    /**
     * Sends a PLAY request for the aggregate control URI of the set-up session.
     * Fails if the response is not 200.
     */
    public void start(){
        Preconditions.checkState(initialized , "Must be initialized before starting");
        Preconditions.checkNotNull(session, "Must have set up before starting");

        try {

            // Range npt=0.000- asks the server to play from the start of the presentation.
            RtspRequest request = RtspRequest.builder(RtspMethods.PLAY, aggregateUri.getControlUri())
                    .session(session.id())
                    .header("Range", "npt=0.000-")
                    .build();
            
            RtspResponse response = client.sendRequest(request);

            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("PLAY to '%s' failed with: %s", rtspUri, response.status()));
            }
                
        } catch (Exception e) {

            // Wraps every failure, including the non-200 case above, into one exception whose
            // message carries the reason.
            throw new RuntimeException(String.format("Failed to start RTSP streaming for '%s', reason: %s", rtspUri, e.getMessage()));
        }
    }

    /**
     * Periodic keep-alive for the shared session. Its failed flag is read by
     * isMulticastSessionHealthy, and the executor stops itself after three consecutive reported
     * errors.
     */
    private class KeepAlive extends PeriodicExecutor {
        boolean failed = false;

        KeepAlive(long seconds) {
            // The first run comes after at most 5 seconds, then repeats every period.
            super(Math.min((long) 5, seconds), seconds, TimeUnit.SECONDS);
            stopAfterConsecutiveErrors(3);
        }

        @Override
        protected String serviceName() {
            return "KeepAlive-" + rtspUri;
        }

        @Override
        protected void onInterval() {
            try {
                // Reconnects first so a dropped TCP connection does not turn every keep-alive into
                // an error.
                if (!client.isConnected())
                    client.reset();

                // The response status is not checked; only an RtspClientException counts as a
                // failure.
                client.sendRequest(RtspRequest.builder(keepAliveMethod, aggregateUri.getControlUri()).session(session.id()).build());
                failed = false;

                diagnosticContext.put("keepalive.success", DateTime.now());
            } catch (RtspClientException e) {

                LOG.warn("Failed to do keep-alive for '{}'", rtspUri, e);
                failed = true;

                diagnosticContext.put("keepalive.failed", DateTime.now());
                diagnosticContext.put("keepalive.error", e);

                // Feeds the consecutive-error count that can stop the executor.
                reportError();
            }

        }
    }

    /**
     * Each step runs suppressed, so one failure does not skip the rest. Keep-alives stop before
     * the aggregate TEARDOWN and the client close, and any sources still left are then shut down.
     * Resetting the fields means the next getControlUris runs init again.
     */
    public void stop(){
        LOG.debug("Stopping streamer for '{}'", rtspUri);


        Suppressor.start()
            .conditionallyDoSuppressed(keepAlives != null, () -> keepAlives.stopAsync())
            .conditionallyDoSuppressed(client != null, () -> teardown(aggregateUri, session))
            .conditionallyDoSuppressed(client != null, () -> client.close())
            .doSuppressedForEach(sources.values(), (UdpSource source) -> source.shutdown())
            .suppress(LOG::warn);
    
        initialized = false;
        sources.clear();
        keepAlives = null;
        session = null;
        client = null;
    }

    @Override
    public void close() throws Exception {
        stop();
    }



    /**
     * Binds a two-channel UdpSource and offers its consecutive ports as client_port. A base port
     * of 7000, for example, gives client_port=7000-7001. If the camera answers with multicast
     * anyway, the local sockets are dropped and a multicast source is built from the answer. Any
     * failure closes the sockets and rethrows.
     */
    private Pair<UdpSource, TransportParameters> setupUnicast(RtspControlUri trackUri) throws IOException, RtspClientException {
        
        UdpSource udpSource = new UdpSource(rtspUri.getHost(), 2);
    
        try {
            TransportParameters.Builder builder = TransportParameters.builder()
                .transportType(TransportTypeEnum.UDP_UNICAST);

            Pair<Integer,Integer> clientPorts = Pair.of(udpSource.getBasePort(), udpSource.getBasePort() + 1);
            builder.clientPorts(clientPorts);
    
            final RtspResponse response = setup(trackUri, builder.build());
    
            TransportParameters responseParameters = TransportParameters.parse(response.getTransport().get());
            TransportTypeEnum responseType = responseParameters.getTransportType();
    
            if (responseType == TransportTypeEnum.UDP_MULTICAST) {
                // the cam responded with multicast even though we asked for unicast, let's try it
                shutdownSource(udpSource);
                return createMulticastSource(trackUri, responseParameters);
            }
            return Pair.of(udpSource, responseParameters);
        } catch (Exception e) {
            shutdownSource(udpSource);
            throw e;
        }
    }

    /**
     * Asks for multicast, with explicit ports and TTL only when multicast is forced and ports were
     * given. A unicast answer tears that track down and retries with setupUnicast. The session
     * field stays set, so the retried SETUP carries the same session id.
     */
    private Pair<UdpSource, TransportParameters> setupMulticast(RtspControlUri trackUri) throws RtspClientException, IOException {
        TransportParameters.Builder builder = TransportParameters.builder().transportType(TransportTypeEnum.UDP_MULTICAST);

        if (this.transportCoercion == TransportCoercion.MULTICAST && this.multicastPorts.isPresent()){
            builder.multicastPorts(this.multicastPorts.get()).ttl(DEFAULT_MULTICAST_TTL);
        }

        RtspResponse response = setup(trackUri, builder.build());

        final TransportParameters responseParameters = TransportParameters.parse(response.getTransport().get());
        final TransportTypeEnum responseType = responseParameters.getTransportType();

        if (responseType == TransportTypeEnum.UDP_MULTICAST) {
            return createMulticastSource(trackUri, responseParameters);
        }else {
            // the cam responded with unicast even though we asked for multicast, let's try it. 
            teardown(trackUri, session);
            return setupUnicast(trackUri);
        }
    }

    /**
     * The response must carry multicast ports and a destination, or the Optional gets throw. The
     * returned source listens on both ports of the group and passes the response's source address
     * along.
     */
    private Pair<UdpSource,TransportParameters> createMulticastSource(RtspControlUri trackUri, TransportParameters params) throws IOException {
      final Pair<Integer, Integer> portPair = params.getMulticastPorts().get();
      final String multicastAddr = params.getDestination().get();

      // A track endpoint without a usable port takes the multicast
      // destination and RTP port from the SETUP response.
      if (trackUri.getHostAndPortOpt().isPresent()) {
        HostAndPort endpoint = trackUri.getHostAndPortOpt().get();
        if (!endpoint.hasPort() || (endpoint.hasPort() && endpoint.getPort() == 0)) {
          RtspControlUri newcontrol = new RtspControlUri(trackUri.getControlUri(), Optional.of(HostAndPort.fromParts(multicastAddr, portPair.getLeft())),
                  trackUri.getControlType(), trackUri.getMediaType(), trackUri.getRtpMap().orElse(null), trackUri.getFmtp().orElse(null), trackUri.getPayloadType());
          controlUris.put(trackUri.getControlUri(), newcontrol);
        }
      }

      isMulticast = true;
      return Pair.of(new UdpSource(params.getSource(), multicastAddr, new int[] { portPair.getLeft(), portPair.getRight() }), params);
    }


    /**
     * Sends one SETUP with the given transport, adding the session id after the first track so
     * later tracks join the same session. A non-200 status throws unchecked. A missing Session
     * header makes the get throw.
     */
    private RtspResponse setup(RtspControlUri trackUri, TransportParameters params) throws RtspClientException {

        RtspRequest.RtspRequestBuilder request = RtspRequest.builder(RtspMethods.SETUP, trackUri.getControlUri())
            .transport(params.toString());

        if(session != null){
            request.session(session.id());
        }

        // Reconnects when needed, since SETUP may be retried after a previous exchange.
        if(!client.isConnected())
            client.reset();

        RtspResponse response = client.sendRequest(request.build());

        if (!response.status().equals(RtspResponseStatuses.OK)) {
            throw new RuntimeException(String.format("SETUP request for '%s' failed with response: %s", rtspUri, response.status()));
        }

        this.session = response.getSession().get();

        return response;
    }

    /**
     * Logs a failed shutdown instead of throwing, so callers can continue their own cleanup.
     */
    private void shutdownSource(UdpSource source){
        if(source != null){
            try{
                source.shutdown();
            } catch (Exception e){
                LOG.warn("Unable to shutdown UdpSource for baseport '{}'", source.getBasePort());
            }
        }
    }

    /**
     * The aggregate URI shuts down every source, and a track URI shuts down only its own. A null
     * session or URI skips everything, including the source shutdown. The TEARDOWN waits at most
     * 200 ms and its handle is closed at once, and a client error is only logged.
     */
    private void teardown(RtspControlUri controlUri, Session session){
        if(session != null && controlUri != null){
            try{
            	if (controlUri.getControlType() == RtspControlUri.ControlType.AGGREGATE) {
            		sources.values().forEach(this::shutdownSource);
            		sources.clear();
            	} else {
            		Optional.ofNullable(sources.remove(controlUri.getControlUri()))
            			.ifPresent(this::shutdownSource);
            	}
                client.asyncRequest(RtspRequest.builder(RtspMethods.TEARDOWN, controlUri.getControlUri()).session(session.id()).build(), 200, TimeUnit.MILLISECONDS)
                    .close();
            } catch(RtspClientException e){
                LOG.debug("Failed to teardown RTSP session '{}' for '{}'",session.id(), rtspUri, e);
            }
        }
    }

    /**
     * Runs leaveMulticastGroup on every recorded source; errors are suppressed so one source
     * cannot block the rest.
     */
    public void leaveMulticastGroups(){
        Suppressor.start()
            .doSuppressedForEach(sources.values(), source -> source.leaveMulticastGroup()).finish();
    }

    /**
     * Counterpart of leaveMulticastGroups, rejoining on every recorded source with errors
     * suppressed.
     */
    public void rejoinMulticastGroups(){
        Suppressor.start()
            .doSuppressedForEach(sources.values(), source -> source.rejoinMulticastGroup()).finish();
    }

    /**
     * Always true with RTSP keep-alives disabled. Otherwise it is false before the first setup or
     * after stop, and while the latest keep-alive has failed.
     */
    public boolean isMulticastSessionHealthy() {
        return (disableRtspKeepAlives) ? true : keepAlives != null && !keepAlives.failed;
    }

    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }
}
