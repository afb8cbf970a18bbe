/*
 * Serves RTSP requests for a media gateway by forwarding them to source devices through session
 * proxies. beforeHandle runs ahead of each method handler and does four things: it rejects every
 * request while the system is uncommissioned, answers server-wide OPTIONS locally, issues
 * redirects, and enforces media permissions. The per-method handlers then share one flow: they
 * look up the client session named in the Session header in the shared SessionManager, renew its
 * activity, and obtain an outgoing proxy from getOrInitSessionProxy. The proxy URI is parsed
 * before Transform rewrites the request URI to point at the device, then the request is forwarded
 * and the response adjusted. A PLAY carrying a clock range or a Scale header is diverted to a
 * playback path, which asks the core gateway for a recording URI and answers with a 301.
 */
package com.meldavik.vms.mg.rtsp.controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.InvalidRangeException;
import com.meldavik.stargate.media.rtsp.server.MethodNotAllowedException;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.ServiceUnavailableException;
import com.meldavik.stargate.media.rtsp.server.SessionNotFoundException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionEnumV1;
import com.meldavik.vms.mg.MediaPermissionsMediator;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.rtsp.StargateRtspUri;
import com.meldavik.vms.mg.rtsp.Transform;
import com.meldavik.vms.mg.session.AbstractIncomingSession;
import com.meldavik.vms.mg.session.AbstractSession;
import com.meldavik.vms.mg.session.CachedOutgoingRtspSession;
import com.meldavik.vms.mg.session.IncomingRtspSession;
import com.meldavik.vms.mg.session.OutgoingRtspSession;
import com.meldavik.vms.mg.session.SpoofedOutgoingRtspSession;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared state is the SessionManager and the collaborators passed to the constructor; every
 * handler reads them, and setCoreGateway is the only member that replaces one after construction.
 */
public abstract class AbstractRtspController implements IRtspRequestHandler {

    /** The standard set of RTSP methods the server should support */
    public static final String STANDARD_SUPPORTED_METHODS = 
            "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, GET_PARAMETER";
    
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRtspController.class);

    /**
     * Holds the client sessions keyed by Session header id; the OPTIONS, GET_PARAMETER, PLAY and
     * TEARDOWN handlers all resolve sessions through it, and shutdown delegates to it.
     */
    protected SessionManager sessionManager;

    
    /**
     * reference to the current event logger instance
     */
    protected final EventLogger eventLogger;

    /**
     * The CIA interface.
     */
    private CoreGateway coreGateway;

    /**
     * Consulted at the start of every beforeHandle call; while it reports the system
     * uncommissioned, every request, including OPTIONS on "/", gets 403.
     */
    private final CommissionMonitor commissionMonitor;
    
    /**
     * Chooses redirect targets for data sources and backs the spoofed sessions built for stream
     * requests and URIs without a presentation type.
     */
    private final SessionAndStreamOwnershipAuthority sessionAuthority;
    
    /**
     * Maps an RTSP method plus presentation type to a permission and answers whether a user holds
     * that permission on a data source.
     */
    private final MediaPermissionsMediator mediaPermissionExpert;

    /**
     * Construct an RtspController.
     * 
     * @param coreGateway the client used to communicate with CIA
     * @param commissionMonitor the client used to determine if the system is commissioned
     * @param eventLogger the EventLogger instance to use for logging events
     */
    public AbstractRtspController(
            CoreGateway coreGateway, 
            CommissionMonitor commissionMonitor, 
            EventLogger eventLogger, 
            SessionAndStreamOwnershipAuthority sessionAuthority, 
            MediaPermissionsMediator mediaPermissionExpert,
            SessionManager sessionManager) 
    {
        // Only the gateway and commission monitor are null-checked here; the event logger, session
        // manager, authority and permission mediator are stored as given.
        this.coreGateway = checkNotNull(coreGateway);
        this.commissionMonitor = checkNotNull(commissionMonitor);
        this.eventLogger = eventLogger;
        this.sessionManager = sessionManager;
        this.sessionAuthority = sessionAuthority;
        this.mediaPermissionExpert = mediaPermissionExpert;
    }

    /**
     * Shutdown affects only the session manager; the controller itself holds no other resources to
     * release.
     */
    public void shutdown() {
        LOG.info("Received request to shutdown RtspContoller");
        sessionManager.shutdown();
    }

    /**
     * Get (or create) an OutgoingRtspSession corresponding to the provided URI.
     * 
     * @return the proxy object.
     */
    protected OutgoingRtspSession getOrInitSessionProxy(URI uri) throws RtspServerException, URISyntaxException {
        // URIs with no presentation type, or that request a stream, bypass the device cache and
        // get a SpoofedOutgoingRtspSession backed by the ownership authority.
        StargateRtspUri stargateUri = new StargateRtspUri(uri);
        if (stargateUri.hasNoPresentationType() || stargateUri.isRequestForStream()) {
            return new SpoofedOutgoingRtspSession(stargateUri, sessionAuthority);
        }
        
        // The cached proxy is keyed by the device-facing source URI plus the optional data source
        // id, so requests for the same source share one outgoing session.
        URI deviceUri = stargateUri.toSourceUri();
        Optional<String> dataSourceUdn = stargateUri.getDataSourceId();
        LOG.trace("Getting session proxy for {} on {}", dataSourceUdn, deviceUri);
        return CachedOutgoingRtspSession.getOrInitCachedSessionProxy(coreGateway, sessionManager, deviceUri, dataSourceUdn);
    }

    /**
     * Things to do before the request is passed along to the specific handler.
     */
    public java.util.Optional<RtspResponse> beforeHandle(RtspRequest request) {
        String requestPath = request.uri().getPath();
        // The commissioning check comes before everything else, so an uncommissioned system never
        // reaches the redirect or permission logic and never contacts a device.
        if (!commissionMonitor.isCommissioned()) {
            LOG.warn("The system is not commissioned. Rejecting request.");
            RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.FORBIDDEN).result();
            return java.util.Optional.of(response);
        }
        HttpMethod method = request.method();
        // A server-level OPTIONS (empty path or "/") is answered here with the standard method
        // list in the Public header, and no device is contacted.
        if (RtspMethods.OPTIONS.equals(method) && (requestPath.isEmpty() || "/".equals(requestPath))) {
            // A server-level OPTIONS without a CSeq header makes checkArgument throw
            // IllegalArgumentException instead of producing a response.
            checkArgument(request.getCSeq().isPresent());
            RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK).header("CSeq", request.getCSeq().get()).setPublic(STANDARD_SUPPORTED_METHODS).result();
            return java.util.Optional.of(response);
        }
       
        // check redirect and permissions
        
        StargateRtspUri stargateUri = new StargateRtspUri(request.uri());
        // An empty result tells the caller to continue to the method handler; stream and
        // presentation-less URIs skip both the redirect and the permission checks.
        if(stargateUri.hasNoPresentationType() || stargateUri.isRequestForStream()) {
            return java.util.Optional.empty();
        }
        
        Optional<String> optDataSourceId = stargateUri.getDataSourceId();
        // redirect only if not a GET_PARAMETER request
        if (optDataSourceId.isPresent() && !RtspMethods.GET_PARAMETER.equals(method)) {
            String dataSourceId = optDataSourceId.get();
            URI originalLocation = stargateUri.toUri();
            Optional<URI> newLocation = sessionAuthority.getOptionalRedirect(dataSourceId, originalLocation, SessionAndStreamOwnershipAuthority.Protocol.RTSP);
            if (newLocation.isPresent()) {
                RtspResponse response = new RtspResponseBuilder(HttpResponseStatus.FOUND).location(newLocation.get()).result();
                return java.util.Optional.of(response);
            }
        }
        
        // Permission is enforced only when the mediator translates the method and presentation
        // type into a permission; an absent translation lets the request through unchecked.
        if (stargateUri.getPresentationType().isPresent()) {
            Optional<InternalMediaPermissionEnumV1> optPermission = mediaPermissionExpert.translate(
                            request.method(),
                            stargateUri.getPresentationType().get());
            if ( optPermission.isPresent()) {
            // This path requires a CSeq header, because getCSeq().get() is called on a
            // java.util.Optional and throws NoSuchElementException when it is empty.
            Optional<RtspResponse> permissionCheckResponse = 
                    checkPermission(request.getCSeq().get(), Optional.fromJavaUtil(request.getSession()), stargateUri, optPermission.get());                        
            if (permissionCheckResponse.isPresent()) {
                return permissionCheckResponse.toJavaUtil();
            }
        }
        }
        
        
        return java.util.Optional.empty();
    }

    /**
     * Enforces a permission only for version-2 URLs that carry a username, a presentation type and
     * a data source id; any other URL returns absent and passes. A denial yields 403 with the
     * CSeq, the body text "Unauthorized" and, when the client sent one, its session id.
     */
    private Optional<RtspResponse> checkPermission(String cseq, Optional<Session> session, StargateRtspUri stargateUri, InternalMediaPermissionEnumV1 permission) {
        Optional<String> optUserAtDomain = stargateUri.getUsername();
        Optional<StargateRtspUri.PresentationTypeEnum> presentationType = stargateUri.getPresentationType();
        Optional<String> optDataSourceId = stargateUri.getDataSourceId();
        if(stargateUri.isUrlVersion2() 
                && optUserAtDomain.isPresent() 
                && presentationType.isPresent() 
                && optDataSourceId.isPresent()) {
            String dataSourceId = optDataSourceId.get();
            String userAtDomain = optUserAtDomain.get();
            if ( !mediaPermissionExpert.isUserPermitted(dataSourceId, userAtDomain , permission)) {
                 LOG.warn("User [{}] does NOT have permission [{}] for data source [{}]. Rejecting request for Session {}.", userAtDomain, permission, dataSourceId, session);
                 RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.FORBIDDEN).header("CSeq", cseq).text("Unauthorized").result();
                 if (session.isPresent()) {
                    response.setSession(session.get().id());
                 }
                 return Optional.of(response);
            }
        }
        
        return Optional.absent();
    }

    /**
     * Handle the OPTIONS method.
     * 
     * @return the response message
     */
    public RtspResponse handleOptions(RtspRequest request) {
        // When the request has a Session header, it must name a known client session, and that
        // session's activity is renewed before the request is forwarded to the device.
        checkNotNull(request);
        LOG.trace("Handling OPTIONS on {}", request.uri());
    
        try {
            Optional<Session> sessionOpt = Optional.fromJavaUtil(request.getSession());
            // Extract a client session from the request header if available and update the active period
            if (sessionOpt.isPresent()) {
                String sessionId = sessionOpt.get().id();
                Optional<AbstractIncomingSession> clientSessionOpt = sessionManager.getClientSession(sessionId);
                if (!clientSessionOpt.isPresent()) {
                    throw new SessionNotFoundException(sessionId);
                }
                clientSessionOpt.get().renewActivePeriod();
            }
    
            // Look up the outgoing session if it is active (and start it otherwise)
            OutgoingRtspSession sessionProxy = getOrInitSessionProxy(request.uri());
    
            // Transform uri to refer to device
            Transform.setRequestUriToReferToTheDevice(request);
    
            // Send the request to the device
    
            RtspResponse response = sessionProxy.options(request);
            // The device's reply is amended so that the Public header exists and lists
            // GET_PARAMETER, which this controller handles itself.
            Transform.ensurePublicHeaderExistsAndHasGetParameter(response);
            return response;
        } catch (URISyntaxException e) {
            // URI parsing failures are rethrown unchecked through Throwables.propagate, so callers
            // see a RuntimeException wrapping the URISyntaxException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Handle the GET_PARAMETER method.
     * 
     * @return the response message
     */
    public RtspResponse handleGetParameter(RtspRequest request) {
        // The session lookup happens before the try block, so an unknown Session id throws
        // SessionNotFoundException before any proxy is created or any device is contacted.
        checkNotNull(request);
        LOG.trace("Handling GET_PARAMETER on {}", request.uri());

        // Extract a client session from the request header if available and update the active period
        Optional<Session> sessionOpt = Optional.fromJavaUtil(request.getSession());
        if (sessionOpt.isPresent()) {
            String sessionId = sessionOpt.get().id();
            Optional<AbstractIncomingSession> clientSessionOpt = sessionManager.getClientSession(sessionId);
            if (!clientSessionOpt.isPresent()) {
                throw new SessionNotFoundException(sessionId);
            }
            clientSessionOpt.get().renewActivePeriod();
        }

        // The proxy is resolved from the client-facing URI before Transform rewrites it; reversing
        // these steps would key the proxy lookup on the device URI.
        try {
            // Look up the outgoing session if it is active (and start it otherwise)
            OutgoingRtspSession sessionProxy = getOrInitSessionProxy(request.uri());

            // Transform uri to refer to device
            Transform.setRequestUriToReferToTheDevice(request);

            // Send the request to the device
            RtspResponse response = sessionProxy.getParameter(request);

            // Reset the Session header to what was sent by the client
            if (sessionOpt.isPresent()) {
                response.setSession(sessionOpt.get().id());
            }

            return response;
        } catch (URISyntaxException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Handle the TEARDOWN request.
     * 
     * @return the response message
     */
    public RtspResponse handleTeardown(RtspRequest request) {
        checkNotNull(request);
        LOG.trace("Handling TEARDOWN on {}", request.uri());
        try {
        	// The URI is parsed before Transform rewrites the request, so the logged user, origin
        	// and data source come from the client-facing URI.
        	StargateRtspUri stargateUri = new StargateRtspUri(request.uri());
        	
        	// The acting user is the run-as user when the URI has one, otherwise the URI username;
        	// the stopped-view event below uses the same choice.
        	LOG.info("Teardown of stream from dataSourceId '{}' initiated by user '{}'",
                stargateUri.getDataSourceId(), stargateUri.getRunAsUser().or(stargateUri.getUsername()));
		
        	// send device tear down event to cia
       	    eventLogger.sendDataSourceStreamViewStoppedEvent(
                stargateUri.getRunAsUser().or(stargateUri.getUsername()), 
                stargateUri.getStreamRequestOrigin(),
                stargateUri.getDataSourceId(), 
                stargateUri.getClientAgent());
		
        	// Transform URI to device
            Transform.setRequestUriToReferToTheDevice(request);
            

            // Obtain the Session from the Request
            Optional<Session> sessionOpt = Optional.fromJavaUtil(request.getSession());

            // Without a Session header, nothing is removed and the request still gets 200 OK; the
            // stopped event has already been sent by this point.
            if (sessionOpt.isPresent()) {
                Session session = sessionOpt.get();
                String sessionId = session.id();

                LOG.trace("Looking for session for {}", sessionId);
                Optional<AbstractIncomingSession> clientSessionOpt = sessionManager.getClientSession(sessionId);

                if (!clientSessionOpt.isPresent()) {
                    // If we can't find the session then complain about it.
                    LOG.debug("Teardown failed to find session for {}", sessionId);
                    throw new SessionNotFoundException(sessionId);
                } else {
                    // The cast requires the stored client session to be an IncomingRtspSession;
                    // any other AbstractIncomingSession subtype would throw ClassCastException
                    // here.
                    IncomingRtspSession clientSession = (IncomingRtspSession) clientSessionOpt.get();

                    // Look up the outgoing session for the source device.
                    OutgoingRtspSession sessionProxy = sessionManager.getAndInitSessionProxy(stargateUri.toSourceUri());
                    // Only a cached proxy can map the request URI to a control URI and its type;
                    // any other proxy leads to all tracks being cleared.
                    if (sessionProxy instanceof CachedOutgoingRtspSession) {
                        // Get the track from the cached outgoing session if we have one and remove just that one from
                        // this incoming session.  If we don't have one, we'll have to assume that we are completely
                        // tearing down, and we'll clear all of the active tracks for this session.
                       
                        CachedOutgoingRtspSession cachedSessionProxy = (CachedOutgoingRtspSession) sessionProxy;
                        Optional<RtspControlUri> rtspControlUri = cachedSessionProxy.getRtspControlUri(request.uri());
                        if (rtspControlUri.isPresent()) {
                            LOG.debug("Found Control Uri {}, Control Type {} for Client Session Id {}.",
                                    rtspControlUri.get().getControlUri(), 
                                    rtspControlUri.get().getControlType(), 
                                    sessionId);
                            // Aggregate control tears down every track, while a per-track control
                            // URI removes only that track. For example, a session with two active
                            // tracks that receives TEARDOWN on one track URI keeps one track, so
                            // the session survives.
                            if (rtspControlUri.get().getControlType().equals(RtspControlUri.ControlType.AGGREGATE))
                            {
                                clientSession.clearActiveTracks();
                            }
                            else
                            {
                                clientSession.removeActiveTrack(request.uri());
                            }
                         } else {
                            LOG.debug("Teardown for session {} failed to determine Control Type for Uri {}, assuming aggregate.",
                            sessionId, request.uri());
                            clientSession.clearActiveTracks();
                        } 
                    } else {
                        // Without a cached outgoing session, the request is treated as an aggregate control request.
                        clientSession.clearActiveTracks();
                    }
                    
                    // The client session is deleted from the manager only after its last active
                    // track is gone; partially torn-down sessions stay registered.
                    if (!clientSession.hasActiveTrack()) 
                    {
                        sessionManager.removeClientSession(sessionId);
                    }
                    else
                    {
                        LOG.debug("Not removing Client Session {} as active tracks exist for this session.",
                                        sessionId);
                    }
                }
            }

            // The OK reply is built fresh, with neither CSeq nor Session set here, whatever the
            // track outcome was.
            return new RtspResponseBuilder(RtspResponseStatuses.OK).result();           

        } catch (URISyntaxException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Handle the PLAY request.
     * 
     * @return the response message
     */
    public RtspResponse handlePlay(RtspRequest request) {
        checkNotNull(request);
        LOG.trace("Handling PLAY on {}", request.uri());
        try {
            // The playback test runs before the session check, so a playback PLAY needs no Session
            // header and is answered with a redirect instead of being forwarded.
            if (isPlaybackRequest(request)) {
                return handlePlaybackRequest(request);
            }
            if (!request.getSession().isPresent()) {
                throw new SessionNotFoundException("Session header not provided.");
            }
            Session session = request.getSession().get();
            // Look up the session
            Optional<AbstractIncomingSession> optional = sessionManager.getClientSession(session.id());
            if (!optional.isPresent()) {
                throw new SessionNotFoundException();
            }
            // A live PLAY needs a Session header naming a registered client session; otherwise
            // SessionNotFoundException is thrown and no device is contacted.
            AbstractSession clientSession = optional.get();
            // Renew the active period
            clientSession.renewActivePeriod();
            // Send the PLAY request to the device
            OutgoingRtspSession sessionProxy = getOrInitSessionProxy(request.uri());
            // proxyUri must be parsed before Transform rewrites the request URI, because the event
            // data and the response transform need the client-facing form.
            StargateRtspUri proxyUri = new StargateRtspUri(request.uri());
            // Transform URI to device
            Transform.setRequestUriToReferToTheDevice(request);
            RtspResponse response = sessionProxy.play(request);
    
            // A live-view started event is sent only when the device answers 200 OK; failed PLAYs
            // are passed back without an event.
            if (response.status().equals(RtspResponseStatuses.OK)) {
                LOG.info("Live stream from dataSourceId '{}' initiated by user '{}'",
                         proxyUri.getDataSourceId(), proxyUri.getRunAsUser().or(proxyUri.getUsername()));

                // send event to the cia
                eventLogger.sendDataSourceLiveStreamViewStartedEvent(
                        proxyUri.getRunAsUser().or(proxyUri.getUsername()),
                        proxyUri.getStreamRequestOrigin(),
                        proxyUri.getDataSourceId(),
                        proxyUri.getClientAgent());
            }
    
            // Transform some of the response
            Transform.playResponse(proxyUri, response);
            // The device's session id is replaced with the client's id, so the client keeps seeing
            // the session it set up with the gateway.
            response.setSession(session.id());
            return response;
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }

    }

    /**
     * Handle the PAUSE request.
     * 
     * @return the response message
     */
    public RtspResponse handlePause(RtspRequest request) {
        // PAUSE, SET_PARAMETER, RECORD, REDIRECT and ANNOUNCE all throw MethodNotAllowedException
        // at once, without looking at the request or any session.
        throw new MethodNotAllowedException();
    }

    /**
     * Handle the SETPARAMETER request.
     * 
     * @return the response message
     */
    public RtspResponse handleSetParamenter(RtspRequest request) {
        throw new MethodNotAllowedException();
    }

    /**
     * Handle the RECORD request.
     * 
     * @return the response message
     */
    public RtspResponse handleRecord(RtspRequest request) {
        throw new MethodNotAllowedException();
    }

    /**
     * Handle the REDIRECT request.
     * 
     * @return the response message
     */
    public RtspResponse handleRedirect(RtspRequest request) {
        throw new MethodNotAllowedException();
    }

    /**
     * Handle the ANNOUNCE request.
     * 
     * @return the response message
     */
    public RtspResponse handleAnnounce(RtspRequest request) {
        throw new MethodNotAllowedException();
    }

    /**
     * Can replace the gateway after construction, including with null, which the playback path
     * checks for explicitly.
     */
    protected void setCoreGateway(CoreGateway coreGateway) {
        this.coreGateway = coreGateway;
    }
    
    /**
     * Parses the timeout parameter out of a Session header value. For example, "ABC123;timeout=30"
     * gives 30, and "ABC123" falls back to 60. Because the leading ".*" is greedy, the last
     * "timeout=" occurrence wins. A digit string too large for a long makes parseLong throw
     * NumberFormatException.
     */
    protected long getSessionTimeout(final String sessionHeader) {
        Preconditions.checkNotNull(sessionHeader);
        long timeout = 60;
        
        // Extracts the "timeout=<seconds>" parameter from the Session header, defaulting to 60
        final Pattern timeoutPattern = Pattern.compile(String.format(".*%s\\s*=\\s*(\\d+)", "timeout"));
        
        final Matcher matcher = timeoutPattern.matcher(sessionHeader);
        
        // matches() must cover the whole header; a value like "timeout=30 extra" with trailing
        // text does not match and yields the default 60.
        if (matcher.matches()) {
            timeout = Long.parseLong(matcher.group(1));
        }
        
        return timeout;
    }
    
    /**
     * Returns the coreGateway.
     *
     * @return the coreGateway
     */
    CoreGateway getCoreGateway() {
        return coreGateway;
    }
    
    /**
     * A request counts as playback when it has a Scale header, or when its Range header value
     * contains "clock=". For example, "Range: npt=0-" alone is live, while "Range: npt=0-" with
     * "Scale: 2" is playback. When the Range header exists, getRange() is assumed present.
     */
    private boolean isPlaybackRequest(RtspRequest request){
        if (request.containsHeader("Range")) {
            return request.getRange().get().contains("clock=") || request.containsHeader("Scale");
        }
        return request.containsHeader("Scale");
    }
    
    private RtspResponse handlePlaybackRequest(RtspRequest request) throws URISyntaxException {
        // The gateway can be nulled through setCoreGateway, and without it no recording server can
        // be asked, so the request gets ServiceUnavailableException.
        if( coreGateway == null ) {
            throw new ServiceUnavailableException("Service unavailable, unable to retrieve registered recording server(s)");
        }
        
       StargateRtspUri uri = new StargateRtspUri(request.uri());
       
       // Playback always checks the playback permission directly, instead of relying on the
       // method-based translation done in beforeHandle.
       Optional<RtspResponse> permissionCheckResponse = checkPermission(
               request.getCSeq().get(), 
               Optional.fromJavaUtil(request.getSession()), 
               uri, 
               InternalMediaPermissionEnumV1.playback);
       if (permissionCheckResponse.isPresent()) {
           return permissionCheckResponse.get();
       }
       
       // The device udn is only validated here; the recording lookup below is keyed by the data
       // source id alone.
       String deviceUdn = uri.getUdn().orNull();
       if (deviceUdn == null) {
           throw new BadRequestException("A source device udn was not provided.");
       }
       
       
       String dataSourceId = uri.getDataSourceId().orNull();
       if (dataSourceId == null) {
           throw new BadRequestException("A source datasource ID was not provided.");
       }
        
        Calendar start = null;
        URI playbackUri;
        // An absent Range header, or one starting with "npt", yields a range that starts at the
        // current time, so for example "Scale: 2" with an npt range plays back from now.
        Range range = retrieveRange(request);
        
        LOG.debug("Handling playback PLAY request for {} on {}", uri, range);
        try {

            // get start time from the range
            start = range.startTimeAsCalendar();

            // The same start instant feeds both the log line and the playback-started event, and
            // the event is sent before the gateway is asked for a URI.
            DateTime dateTime = new DateTime(start.getTime());
            LOG.info("Playback stream from dataSourceId '{}' for playback time '{}' initiated by user '{}'",
                    uri.getDataSourceId(), 
                    Optional.of(dateTime), 
                    uri.getRunAsUser().or(uri.getUsername()));
            
            // send event to the cia
            eventLogger.sendDataSourcePlaybackStreamViewStartedEvent(
                    uri.getRunAsUser().or(uri.getUsername()),
                    uri.getStreamRequestOrigin(),
                    uri.getDataSourceId(), 
                    uri.getClientAgent(),
                    Optional.of(dateTime));
            
            // get end time from the range
            Optional<Calendar> end = Optional.fromJavaUtil(range.endTimeAsCalendar());

            // ask the core gateway for a playback uri
            if (end.isPresent()) {
                // An end time present in the range asks for a bounded clip from start to end;
                // otherwise only the start is passed.
                playbackUri = coreGateway.getClipsDelegate().getPlaybackUri(dataSourceId, start, end.get()).orNull();
            } else {
                playbackUri = coreGateway.getClipsDelegate().getPlaybackUri(dataSourceId, start).orNull();
            }
        } catch (ParseException e) {
            throw new InvalidRangeException("Invalid start value provided", e);
        }

        // An absent URI from the gateway means no recording covers the range, and
        // ResourceNotFoundException reports the data source id and the range.
        if (playbackUri == null) {
            throw new ResourceNotFoundException(String.format(
                    "No recordings available for data source '%s', at the specified range (%s)",
                    dataSourceId, range.toString()));
        }

        // The client is sent a 301 whose Location is the recording URI; this controller streams
        // nothing for playback itself.
        return new RtspResponseBuilder(RtspResponseStatuses.MOVED_PERMANENTLY).location(playbackUri).result();
    }

    /**
     * Parses a non-npt Range header such as a clock range through Range.fromString, and turns its
     * IllegalArgumentException into InvalidRangeException. An npt or missing Range falls back to a
     * start of now.
     */
    private Range retrieveRange(RtspRequest request) {
        Optional<String> rv = Optional.fromJavaUtil(request.getHeader("Range"));
        if (rv.isPresent()) {
            String rangeValue = rv.get();
            if (!rangeValue.startsWith("npt")) {
                try {
                    return Range.fromString(rangeValue);
                } catch (IllegalArgumentException e) {
                    throw new InvalidRangeException(e);
                }
            }
        }
        return Range.fromStartTime(Calendar.getInstance());
    }
}
