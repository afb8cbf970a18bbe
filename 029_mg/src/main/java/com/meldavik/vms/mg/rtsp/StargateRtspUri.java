/*
 * Parses an incoming RTSP request URI into a device endpoint, a presentation path and optional
 * request attributes, and rebuilds URIs from those parts. The constructor first sets every
 * optional field to absent and then calls parse. parse tries the query-based format first: a path
 * equal to one of the PresentationTypeEnum paths marks version 2, and the fields are filled from
 * query parameters, including a nested streaming_uri that supplies host, path, query and fragment.
 * Any other path falls back to the path-based format (version 1), where host:port and an optional
 * leading uuid segment are read from the path itself. toSourceUri rebuilds an rtsp URI to the
 * device, and toUri wraps that URI back into the query-based form whenever a presentation type is
 * set.
 */
package com.meldavik.vms.mg.rtsp;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.common.util.UriUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StargateRtspUri {

    /**
     * Query parameter names, used both when reading a version 2 request in parseQueryParams and
     * when writing one in toUri.
     */
    public static final class QueryParam {
        public static final String RUN_AS_USER = "runasuser";
        public static final String CLIENT_AGENT = "client_agent";
        public static final String STREAMING_URI = "streaming_uri";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String USERNAME = "username";
        public static final String TRANSPORT_TYPE = "transport_type";
        public static final String SESSION_ID = "session_id";
        public static final String STREAM_REQUEST_ORIGIN = "stream_request_origin";
        public static final String DEVICE_ID = "device_id";
    }

    /**
     * Enumerates valid presentation types.
     */
    public enum PresentationTypeEnum {
        /**
         * fromString needs a whole-string match, so "/live/transcode" is never claimed by LIVE
         * even though LIVE is declared first.
         */
        STREAM("/stream"),
        LIVE("/live"),
        LIVE_TRANSCODE("/live/transcode"),
        PLAYBACK("/playback"),
        PLAYBACK_TRANSCODE("/playback/transcode");
        
        private static final String LIVE_PREFIX = "/live";
        private static final String STREAM_PREFIX = "/stream";
        private static final String TRANSCODE_PREFIX = "/transcode";
        private static final String PLAYBACK_PREFIX = "/playback";
        
        private final String type;
        
        PresentationTypeEnum(String type) {
            // Rejects a null or empty path when the constants are created, so every constant
            // carries a non-empty type.
            Preconditions.checkArgument(!Preconditions.checkNotNull(type).isEmpty());
            this.type = type;
        }

        public String getType() {
            return type;
        }
        
        /**
         * Returns the constant whose path equals the whole input, with one optional trailing
         * slash: "/playback/" gives PLAYBACK, while "/playback/x" gives absent. The path is used
         * directly as a regex pattern, which works because the paths hold only letters and
         * slashes. A null input throws NullPointerException.
         */
        public static Optional<PresentationTypeEnum> fromString(String stringValue) {
            
            for (PresentationTypeEnum type : values()) {
                if (stringValue.matches(String.format("%s/?", type.type))) {
                    return Optional.of(type);
                }
            }
            
            return Optional.absent();
            
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(StargateRtspUri.class);
    /** Raw request URI. */
    private final URI raw;
    /** Raw device host and port. */
    private HostAndPort host;
    /**
     * Device id: the leading "uuid:" path segment in version 1, or the device_id query parameter
     * in version 2.
     */
    private Optional<String> udn;
    /** Raw device request uri with host/port and payload path removed. */
    private String presentation;
    private Optional<String> fragment;
    /**
     * Query of the device stream, kept raw so toSourceUri can append it without encoding it a
     * second time.
     */
    private Optional<String> query;
    /**
     * Set from the path in parseNewFormat, or forced by the two-argument constructor; whenever it
     * is present, toUri emits the version 2 form.
     */
    private Optional<PresentationTypeEnum> presentationType;
    private Optional<String> clientAgent;
    private Optional<String> dataSourceId;
    private Optional<String> username;
    private Optional<String> runAsUser;
    private Optional<String> streamRequestOrigin;
    private Optional<TransportTypeEnum> transportType;
    private Optional<String> sessionId;
    /**
     * Set to 1 when the path-based format is parsed and to 2 when the query-based format is
     * parsed. The two-argument constructor does not change it, so such an instance can report
     * version 1 while having a presentation type.
     */
    private int urlVersion;

    /**
     * Class constructor taking a raw request uri.
     * 
     * @param uri
     *            Device request uri containing host, optional UDN and
     *            presentation
     */
    public StargateRtspUri(final URI uri) {
        Preconditions.checkNotNull(uri, "RTSP uri must not be null");
        
        // Every optional starts absent so that fields a format does not fill read as absent rather
        // than null. This has to happen before parse, which overwrites only the fields it finds.
        this.presentationType = Optional.absent();
        this.clientAgent = Optional.absent();
        this.dataSourceId = Optional.absent();
        this.udn = Optional.absent();
        this.username = Optional.absent();
        this.runAsUser = Optional.absent();
        this.streamRequestOrigin = Optional.absent();
        this.transportType = Optional.absent();
        this.fragment = Optional.absent();
        this.query = Optional.absent();
        this.sessionId = Optional.absent();

        // [Scheme]://[Authority]/[Host]/[Query]#[Fragment]
        this.raw = uri;

        // Throws BadRequestException for an empty path, empty version 2 query parameters, a
        // missing streaming_uri, or a host segment that does not parse.
        parse(uri);
    }

    /**
     * Class constructor taking the raw request uri in string format.
     * 
     * @param uri
     *            Device request uri containing host, optional UDN and
     *            presentation in string format
     * @throws URISyntaxException
     *             if the uri is malformed
     */
    public StargateRtspUri(final String uri) throws URISyntaxException {
        // A URISyntaxException comes from the URI constructor before any parsing takes place.
        this(new URI(uri));
    }
    
    /**
     * Class constructor taking a raw request uri.
     *
     * @param uri
     *            Original uri containing older format
     * @param presentationType
     *            New presentation type
     */
    public StargateRtspUri(final URI uri, PresentationTypeEnum presentationType) {
        // Parsing runs first and may set its own type; the given type then overrides it, so toUri
        // rebuilds even a path-based request in version 2 form. A null type throws
        // NullPointerException from Optional.of.
        this(uri);
        this.presentationType = Optional.of(presentationType);
    }

    /**
     * Gets the remote VMS device authority i.e.
     * [username:password@]host:port.
     * 
     * @return Authority
     */
    public String getAuthority() {
        // Taken from the raw request, not from the device endpoint that was parsed out of the path
        // or streaming_uri.
        return this.raw.getAuthority();
    }

    public Optional<String> getClientAgent() {
        return clientAgent;
    }

    public Optional<String> getDataSourceId() {
        return dataSourceId;
    }
    
    public Optional<PresentationTypeEnum> getPresentationType(){
        return presentationType;
    }


    public Optional<String> getUdn() {
        return udn;
    }

    public Optional<String> getUsername() {
        return username;
    }

    public Optional<String> getRunAsUser() {
        return runAsUser;
    }

    public Optional<String> getStreamRequestOrigin() {
        return streamRequestOrigin;
    }
    
    public Optional<TransportTypeEnum> getTransportType() {
        return transportType;
    }

    /**
     * Gets the host and port of the request.
     * 
     * @return Host and port
     */
    public HostAndPort getSourceHost() {
        // Set by whichever parse ran, from the first path segment in version 1 or the
        // streaming_uri authority in version 2.
        return this.host;
    }

    /**
     * Gets the presentation path.
     * 
     * @return Presentation path
     */
    public String getSourcePresentation() {
        // In version 1, the part of the path after the host segment, or "/" when there is none. In
        // version 2, the path of streaming_uri.
        return this.presentation;
    }

    /**
     * Converts this device request uri to URI object.
     * 
     * @return URI object
     */
    public URI toUri() {
        URI result = this.raw;
        
        // Without a presentation type, the raw request is returned unchanged.
        if (presentationType.isPresent())
        {
            // Each present attribute becomes a query parameter, passed through
            // UriUtil.encodeAndDoubleEscapePluses, in the order the calls below appear.
            UriBuilder builder = UriBuilder.fromPath(presentationType.get().getType());
                        
            if (this.username.isPresent()) {
                builder.queryParam(QueryParam.USERNAME, UriUtil.encodeAndDoubleEscapePluses(this.username.get()));
            }
            if (this.runAsUser.isPresent()) {
                builder.queryParam(QueryParam.RUN_AS_USER, UriUtil.encodeAndDoubleEscapePluses(this.runAsUser.get()));
            }

            if (this.streamRequestOrigin.isPresent()) {
                builder.queryParam(QueryParam.STREAM_REQUEST_ORIGIN,
                        UriUtil.encodeAndDoubleEscapePluses(this.streamRequestOrigin.get()));
            }

            
            
            if (this.clientAgent.isPresent()) {
                builder.queryParam(QueryParam.CLIENT_AGENT, UriUtil.encodeAndDoubleEscapePluses(this.clientAgent.get()));
            }

            if (this.dataSourceId.isPresent()) {
                builder.queryParam(QueryParam.DATA_SOURCE_ID,
                        UriUtil.encodeAndDoubleEscapePluses(this.dataSourceId.get()));
            }

            if (this.udn.isPresent()) {
                builder.queryParam(QueryParam.DEVICE_ID,
                        UriUtil.encodeAndDoubleEscapePluses(this.udn.get()));
            }
            
            if(this.transportType.isPresent()) {
                // Writes the enum constant's name, not the string originally received in
                // transport_type.
                builder.queryParam(QueryParam.TRANSPORT_TYPE, UriUtil.encodeAndDoubleEscapePluses(this.transportType.get().name()));
            }
            
            if(this.sessionId.isPresent()) {
                builder.queryParam(QueryParam.SESSION_ID, UriUtil.encodeAndDoubleEscapePluses(this.sessionId.get()));
            }
            
            // Nests the device stream as streaming_uri. If it cannot be built, the parameter is
            // only logged and left out, and parseQueryParams rejects a URI that lacks it.
            try {
                builder.queryParam(QueryParam.STREAMING_URI,
                        UriUtil.encodeAndDoubleEscapePluses(toSourceUri().toString()));
            } catch (URISyntaxException e) {
                LOG.warn("Unable to build streaming uri:", e);
            }
            
            // Only scheme, host and port are copied from the raw request, so any user info in its
            // authority is not carried over. A raw port of -1 leaves the port unset.
            builder.host(raw.getHost());
            builder.port(raw.getPort());
            builder.scheme(raw.getScheme());
            
            result = builder.build();
            
        }
        
        return result;
    }

    /**
     * Converts source host and presentation information into a URI.
     * 
     * @return URI
     * @throws URISyntaxException
     *             if the URI is malformed
     */
    public URI toSourceUri() throws URISyntaxException {
        // The multi-argument URI constructor quotes illegal characters in the authority, path and
        // fragment; the query is kept out here so it is not quoted again.
        URI base = new URI("rtsp", this.host.toString(), this.presentation, null, fragment.orNull());
        // Without a query, the quoted URI is already complete.
        if (!query.isPresent()) {
            return base;
        }
        // The query is already in raw form, so it is appended as is rather than quoted again.
        StringBuilder sb = new StringBuilder();
        sb.append(base.getScheme()).append("://").append(base.getRawAuthority());
        sb.append(Strings.nullToEmpty(base.getRawPath())).append('?').append(query.get());
        if (base.getRawFragment() != null) {
            sb.append('#').append(base.getRawFragment());
        }
        return new URI(sb.toString());
    }

    /**
     * Parses the uri into object.
     * 
     * @param uri
     *            Source URI
     */
    private void parse(final URI uri) {
        String path = uri.getPath();

        LOG.debug("Parsing request uri '{}'", uri);
        
        // An empty path is rejected before either format is tried, since both formats take their
        // first data from the path.
        if (Strings.isNullOrEmpty(path)) {
            throw new BadRequestException("RTSP uri must contain a presentation.");
        }

        // The query-based format is tried first; only a path that names no presentation type falls
        // back to path-based parsing.
        if(!parseNewFormat(uri)){
            parseOldFormat(uri);
        }
        
    }
    
    private void parseOldFormat(final URI uri){
        int nextSegmentIdx;
        String path = uri.getPath();
        // Query and fragment are stored raw, as they appear in the request.
        query = Optional.fromNullable(uri.getRawQuery());
        fragment = Optional.fromNullable(uri.getRawFragment());
        
        LOG.trace("Parsing old request uri format path {}, query {}, fragment {}", path, query, fragment);
        
        if(path.startsWith("/uuid:")){
            nextSegmentIdx = path.indexOf('/', 1);
            udn = Optional.of(path.substring(1, nextSegmentIdx));
            dataSourceId = Optional.of(udn.get() + ":video");
            LOG.trace("Device udn retrieved form uri '{}', datasource {}", udn.get(), dataSourceId.get());
            
            path = path.substring(nextSegmentIdx);
        }
        
        nextSegmentIdx = path.indexOf('/', 1);
        if (nextSegmentIdx == -1) {
            this.host = toHostAndPort(path.substring(1));
            this.presentation = "/";
        } else {
            this.host = toHostAndPort(path.substring(1, nextSegmentIdx));
            this.presentation = path.substring(nextSegmentIdx);
        }
        
    }
    
    private boolean parseNewFormat(final URI uri){
        String path = uri.getPath();
        // The whole path must equal a presentation type, so any extra segment sends the request to
        // the path-based format.
        presentationType = PresentationTypeEnum.fromString(path);
        
        if(!presentationType.isPresent()){
            // The version is recorded on both outcomes so that isUrlVersion1 and isUrlVersion2
            // reflect which format was parsed.
            urlVersion = 1;
            return false;
        }
        
        urlVersion = 2;
        
        LOG.trace("Parsing new request uri format path {}", presentationType);
        
        parseQueryParams(uri);
        return true;
    }
    
    private void parseQueryParams(final URI uri){
        
        // Values arrive decoded, and only the first value of each name is kept.
        Map<String, String> parameterMap = queryStringToMap(uri);

        // A version 2 path with no query parameters is rejected here, before the streaming_uri
        // check.
        if (parameterMap.isEmpty()) {
            throw new BadRequestException("RTSP uri must contain non-empty query parameters.");
        }
  
        // Each attribute is optional and stays absent when its parameter is missing.
        clientAgent = getValueFromMap(QueryParam.CLIENT_AGENT, parameterMap);
        dataSourceId = getValueFromMap(QueryParam.DATA_SOURCE_ID, parameterMap);
        udn = getValueFromMap(QueryParam.DEVICE_ID, parameterMap);
        username = getValueFromMap(QueryParam.USERNAME, parameterMap);
        runAsUser = getValueFromMap(QueryParam.RUN_AS_USER, parameterMap);
        streamRequestOrigin = getValueFromMap(QueryParam.STREAM_REQUEST_ORIGIN, parameterMap);
        sessionId = getValueFromMap(QueryParam.SESSION_ID, parameterMap);
        
        Optional<String> transportTypeStrOpt = getValueFromMap(QueryParam.TRANSPORT_TYPE, parameterMap);
        // An unrecognised value only logs a warning, and transportType is left absent.
        if(transportTypeStrOpt.isPresent()) {
            String transportTypeStr = transportTypeStrOpt.get();
            transportType = TransportTypeEnum.fromString(transportTypeStr);
            if(!transportType.isPresent()) {
                LOG.warn("Specified transport type [{}] could not be mapped to a TransportTypeEnum.", transportTypeStr);
            }
        }
        
        // UrlEncoding of the uriStr results in the following uris:
        // ?rtsp%3A%2F%2F192.168.38.181...%26starttime%3D20150320T015223.000Z
        // ...%26endtime%3D20150320T015333.000Z%26other%3Dfoo%26bar%3Dbaz
        //
        String uriStr = getValueFromMap(QueryParam.STREAMING_URI, parameterMap).orNull();
        // streaming_uri is required because host, presentation, query and fragment all come from
        // it.
        if (uriStr == null) {
            throw new BadRequestException("RTSP uri must contain a valid streaming uri query parameter.");
        }
        
        URI streamUri = null;
        try {
            // The value was already decoded in queryStringToMap, so characters that were escaped
            // inside it may no longer parse; in that case createSafeUri rebuilds it.
            streamUri = new URI(uriStr);
        } catch(URISyntaxException ex) {
            LOG.debug("The 'streaming_uri' [{}] is not valid after decoding. Perhaps it was not properly encoded to begin with? Attempting to create a 'safe' version of the URI.", uriStr);
            streamUri = createSafeUri(uriStr);
        }
        
        // The authority must parse as host[:port], the same check the path-based format applies.
        // The scheme of streaming_uri is not kept, because toSourceUri always uses rtsp.
        host = toHostAndPort(streamUri.getAuthority());
        presentation = streamUri.getPath();
        query = Optional.fromNullable(streamUri.getRawQuery());
        // Unlike the query, the fragment is taken in decoded form.
        fragment = Optional.fromNullable(streamUri.getFragment());
    }
    
    /**
     * Converts a query string into a Map of Strings such that for each 
     * parameter in the query string, only one equivalent parameter is 
     * retained in the result Map.
     * 
     * @param uri
     * @return query parameter map
     */
    private Map<String, String> queryStringToMap(final URI uri) {
        
        // Netty's decoder splits the query and decodes names and values. Each first value is then
        // passed through UriUtil.decode as well. For a repeated name such as a=1&a=2, only 1 is
        // kept.
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        Map<String, List<String>> params = queryStringDecoder.parameters();
        Map<String, String> map = new HashMap<>();
        for (Entry<String, List<String>> paramEntry : params.entrySet()) {
            String key = paramEntry.getKey();
            List<String> value = paramEntry.getValue();
            //  Only care about the first value (if it exists)
            if (value.isEmpty() == false) {
                String encodedValue = value.get(0);
                String decodedValue = UriUtil.decode(encodedValue);
                map.put(key, decodedValue);
            }
        }
        
        return map;
    }
    
    private URI createSafeUri(String uriStr) {
        // Netty's decoder splits uriStr at the query, and the part before the query becomes the
        // builder path. Each decoded parameter is then added with all its values, so UriBuilder
        // encodes them again.
        QueryStringDecoder queryDecoder = new QueryStringDecoder(uriStr);
        UriBuilder builder = UriBuilder.fromPath(queryDecoder.path());
        for (Entry<String, List<String>> paramEntry : queryDecoder.parameters().entrySet()) {
            String key = paramEntry.getKey();
            List<String> values = paramEntry.getValue();
            builder.queryParam(key, values.toArray());
        }
        return builder.build();
    }
    
    /**
     * Helper method to retrieve an optional value from a map.
     * @param key the key
     * @param map the map
     * @return optional string value
     */
    private Optional<String> getValueFromMap(final String key, final Map<String, String> map) {

        // Absent when the key is missing from the map.
        return Optional.fromNullable(map.get(key));
    }
    
    /**
     * Gets the host and port segment.
     * 
     * @param segment
     *            Host and port segment
     * @return Host and port
     */
    private HostAndPort toHostAndPort(final String segment) {

        LOG.trace("Processing '{}' as host and port segment of request uri", segment);

        try {
            HostAndPort endpoint = HostAndPort.fromString(segment);
            if (endpoint.getHost().isEmpty()) {
                throw new BadRequestException("Uri path segment must contain a valid host and port.");
            }
            return endpoint;
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Failed to parse source endpoint path segment", e);
        }
    }
    
    public boolean hasNoPresentationType(){
        // True for a path-based request unless the two-argument constructor supplied a type.
        return !presentationType.isPresent();
    }
    
    public boolean isUrlVersion1(){
        return this.urlVersion == 1;
    }
    
    public boolean isUrlVersion2(){
        return this.urlVersion == 2;
    }
    
    public boolean isRequestForLiveStreaming(){
        // Requires an exact match on LIVE, so a /live/transcode request answers false here and
        // true in isRequestForLiveTranscodeStreaming.
        return presentationType.isPresent() && presentationType.get().equals(PresentationTypeEnum.LIVE);
    }
    
    public boolean isRequestForStream(){
        // True only for the /stream type, whether it came from the path or from the two-argument
        // constructor.
        return presentationType.isPresent() && presentationType.get().equals(PresentationTypeEnum.STREAM);
    }
    
    public boolean isRequestForLiveTranscodeStreaming(){
        return presentationType.isPresent() && presentationType.get().equals(PresentationTypeEnum.LIVE_TRANSCODE);
    }
    
    public boolean isRequestForPlayback(){
        // Requires an exact match on PLAYBACK, so a /playback/transcode request answers false
        // here.
        return presentationType.isPresent() && presentationType.get().equals(PresentationTypeEnum.PLAYBACK);
    }
}
