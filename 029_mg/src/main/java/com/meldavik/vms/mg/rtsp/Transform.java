/*
 * Rewrites RTSP messages passing through a proxy so that the device is addressed by its own URI
 * and asked for multicast, while the client gets proxy URIs, unicast transport parameters and its
 * own session id. Request-side methods set the URI to the source URI and force multicast into
 * Transport. Response-side methods rewrite ports and session ids, add GET_PARAMETER to Public,
 * route Content-Base, SDP control attributes and RTP-Info URLs through one private URI merge, and
 * turn SDP connection data into unicast with media ports of zero. Every method is static, shares
 * no state beyond a compiled pattern, and mutates the message it is given.
 */
package com.meldavik.vms.mg.rtsp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.SessionDescriptionImpl;
import gov.nist.javax.sdp.parser.ConnectionFieldParser;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.Info;
import javax.sdp.Key;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;

public final class Transform {

    private static final Pattern RTP_INFO_URL_PATTERN =
            Pattern.compile(format("%s\\s*=\\s*(\\S+)", "url"));

    /**
     * Holds only static helpers, so no instances are made.
     */
    private Transform() {
    }

    /**
     * The request URI is replaced by the source URI that StargateRtspUri derives from the incoming
     * proxy URI; a malformed URI surfaces as URISyntaxException.
     */
    public static void setRequestUriToReferToTheDevice(RtspRequest request) throws URISyntaxException {
        checkNotNull(request);
        StargateRtspUri stargateUri = new StargateRtspUri(request.uri());
        request.setUri(stargateUri.toSourceUri());
    }

    /**
     * Rebuilds Transport to start with "RTP/AVP;multicast" and then appends the request's other
     * tokens in their order, dropping RTP/AVP, unicast and multicast so they are neither repeated
     * nor contradicted; e.g. "RTP/AVP;unicast;client_port=5000-5001" becomes
     * "RTP/AVP;multicast;client_port=5000-5001". The request must carry a Transport header, since
     * its value is split directly.
     */
    public static void setupRequest(RtspRequest req) {
        checkNotNull(req);
        String params = "RTP/AVP";
        params = addTransportValue(params, "multicast");
        // Tokens are not trimmed here, so only exact matches of the three dropped values are
        // removed.
        for (String token : req.headers().get("Transport").split(";")) {
            switch (token) {
                case "RTP/AVP":
                case "unicast":
                case "multicast":
                    break;
                default:
                    params = addTransportValue(params, token);
                    break;
            }
        }
        req.headers().set("Transport", params);
    }

    public static void setupResponse(
            RtspResponse res,
            Pair<Integer, Integer> clientPorts,
            Pair<Integer, Integer> serverPorts,
            String clientSessionId,
            long sessionTimeoutSeconds) {
        checkNotNull(res);
        checkNotNull(clientPorts);
        verifyPorts(clientPorts);
        checkNotNull(serverPorts);
        verifyPorts(serverPorts);
        checkNotNull(clientSessionId);
        checkArgument(!clientSessionId.isEmpty());
        String transportHeader = res.headers().get("Transport");
        if (transportHeader != null) {
            List<String> updatedTransportHeaderValues = new ArrayList<>();
            for (String transportHeaderValue : transportHeader.split(";")) {
                transportHeaderValue = transportHeaderValue.trim();
                if ("multicast".equals(transportHeaderValue)) {
                    updatedTransportHeaderValues.add("unicast");
                } else if (
                        !transportHeaderValue.startsWith("port") &&
                        !transportHeaderValue.startsWith("client_port") &&
                        !transportHeaderValue.startsWith("server_port") &&
                        !transportHeaderValue.startsWith("source") &&
                        !transportHeaderValue.startsWith("destination")) {
                    updatedTransportHeaderValues.add(transportHeaderValue);
                }
            }
            // Appended after every kept token, so both port pairs always end the header.
            updatedTransportHeaderValues.add(format(
                    "%s=%d-%d",
                    "client_port",
                    clientPorts.getLeft(),
                    clientPorts.getRight()));
            updatedTransportHeaderValues.add(format(
                    "%s=%d-%d",
                    "server_port",
                    serverPorts.getLeft(),
                    serverPorts.getRight()));
            String updatedTransportHeader = Joiner.on(";").join(updatedTransportHeaderValues);
            res.headers().set("Transport", updatedTransportHeader);
        }
        setupResponseSessionId(res, clientSessionId, sessionTimeoutSeconds);
    }

    /**
     * Only a response that already carries a Session header gets it replaced, with the client's id
     * and the timeout, e.g. "abc;timeout=60"; if the header is absent, none is added.
     */
    public static void setupResponseSessionId(
            RtspResponse response,
            String clientSessionId,
            long sessionTimeoutSeconds) {
        checkNotNull(response);
        checkNotNull(clientSessionId);
        checkArgument(!clientSessionId.isEmpty());
        Optional<Session> sessionOpt = Optional.fromJavaUtil(response.getSession());
        if (sessionOpt.isPresent()) {
            response.setSession(format("%s;timeout=%d", clientSessionId, sessionTimeoutSeconds));
        }
    }

    /**
     * Splits Public on a comma plus optional spaces into an insertion-ordered set, so
     * GET_PARAMETER is appended once and only if absent: "OPTIONS, DESCRIBE" becomes "OPTIONS,
     * DESCRIBE, GET_PARAMETER". A missing header gets a fixed list.
     */
    public static void ensurePublicHeaderExistsAndHasGetParameter(RtspResponse res) {
        checkNotNull(res);

        Optional<String> publicHeader = Optional.fromJavaUtil(res.getPublic());
        if (publicHeader.isPresent()) {
            Set<String> methods = Sets.newLinkedHashSet(Splitter.onPattern(",\\s*").split(publicHeader.get()));
            methods.add(RtspMethods.GET_PARAMETER.name());
            res.setPublic(Joiner.on(", ").join(methods));
        } else {
            res.setPublic("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, GET_PARAMETER");
        }
    }

    /**
     * Content-Base is moved into proxy form, and a non-empty path gains a trailing slash so that
     * relative control URIs resolve beneath it rather than replacing its last segment;
     * "/cam/stream" becomes "/cam/stream/".
     */
    public static void describeResponseContentBase(
            URI contentBaseUri, StargateRtspUri proxyStargateUri, RtspResponse response)
            throws URISyntaxException, UnsupportedEncodingException {
        checkNotNull(contentBaseUri);
        checkNotNull(proxyStargateUri);
        checkNotNull(response);
        URI updatedContentBaseUri = mergeStargateAndDeviceUris(proxyStargateUri, contentBaseUri);
        String updatedContentBasePath = updatedContentBaseUri.getPath();
        if (!updatedContentBasePath.isEmpty() && !updatedContentBasePath.endsWith("/")) {
            UriBuilder uriBuilder = UriBuilder.fromUri(updatedContentBaseUri).replacePath(format("%s/", updatedContentBaseUri.getPath()));
            updatedContentBaseUri = uriBuilder.build();
        }
        response.setContentBase(updatedContentBaseUri.toString());
    }

    /**
     * Works on a copy of the SDP: session-level connection data, when present, becomes unicast,
     * and each media description is replaced by a clone with port zero and unicast connection
     * data; the copy then becomes the response content.
     */
    public static void changeSdpToIndicateUnicastStreaming(StargateRtspUri proxyStargateUri, RtspResponse response)
        throws ParseException, SdpException, URISyntaxException {
        checkNotNull(proxyStargateUri);
        checkNotNull(response);

        SessionDescription sdp = clone(response.getContentAsSdp());

        if (sdp.getConnection() != null) {
            Connection newConnection = createUnicastConnection(sdp.getConnection());
            sdp.setConnection(newConnection);
        }
        // Passing true asks the SDP API to create the list if absent, so an SDP with no media
        // yields an empty list here.
        sdp.setMediaDescriptions(new Vector<>(createUnicastMediaDescriptions(sdp.getMediaDescriptions(true))));

        response.setContent(sdp);
    }

    /**
     * Each "control" attribute, at session and media level, is first resolved against the device's
     * Content-Base, so a relative "trackID=1" becomes absolute, and then merged into proxy form.
     * The attributes are edited in place on the SDP the response returns, which is then set back
     * as content.
     */
    public static void describeResponseControlURI(
            URI contentBaseUri, StargateRtspUri proxyStargateUri, RtspResponse response)
            throws ParseException, SdpException, URISyntaxException, UnsupportedEncodingException {
        checkNotNull(contentBaseUri);
        checkNotNull(proxyStargateUri);
        checkNotNull(response);
        final String controlAttributeName = "control";
        SessionDescription sdp = response.getContentAsSdp();
        List<Attribute> attributes = sdp.getAttributes(true);
        for (Attribute attribute : attributes) {
            if (controlAttributeName.equals(attribute.getName())) {
                // URI.create throws an unchecked IllegalArgumentException for a value that is not
                // a valid URI.
                URI originalControlUri = URI.create(attribute.getValue());
                URI absoluteControlUri = RtspUtils.resolveUri(contentBaseUri, originalControlUri);
                attribute.setValue(
                        mergeStargateAndDeviceUris(proxyStargateUri, absoluteControlUri).toString());
            }
        }
        List<MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(true);
        for (MediaDescription mediaDescription : mediaDescriptions) {
            attributes = mediaDescription.getAttributes(true);
            for (Attribute attribute : attributes) {
                if (controlAttributeName.equals(attribute.getName())) {
                    URI originalControlUri = URI.create(attribute.getValue());
                    URI absoluteControlUri = RtspUtils.resolveUri(contentBaseUri, originalControlUri);
                    attribute.setValue(
                            mergeStargateAndDeviceUris(proxyStargateUri, absoluteControlUri).toString());
                }
            }
        }
        response.setContent(sdp);
    }

    private static URI mergeStargateAndDeviceUris(StargateRtspUri stargateUri, URI deviceUri)
            throws URISyntaxException, UnsupportedEncodingException {
        checkNotNull(stargateUri);
        checkNotNull(deviceUri);
        if (stargateUri.getPresentationType().isPresent()) {
            // The device URI is carried as an encoded query parameter of the proxy URI
            String encodedDeviceUri = URLEncoder.encode(deviceUri.toString(), StandardCharsets.UTF_8.name());
            URI rawStargateUri = stargateUri.toUri();
            UriBuilder uriBuilder = UriBuilder.fromUri(rawStargateUri).replaceQueryParam("streaming_uri", encodedDeviceUri);
            return uriBuilder.build();
        } else if (!deviceUri.isAbsolute()) {
            return deviceUri;
        } else {
            Optional<String> udn = stargateUri.getUdn();
            String newPath;
            if (udn.isPresent()) {
                newPath = format("/%s/%s%s", stargateUri.getUdn().get(), deviceUri.getAuthority(), deviceUri.getPath());
            } else {
                newPath = format("/%s%s", deviceUri.getAuthority(), deviceUri.getPath());
            }
            return new URI(deviceUri.getScheme(), stargateUri.getAuthority(), newPath, deviceUri.getQuery(), deviceUri.getFragment());
        }
    }

    /**
     * RTP-Info is split on commas into per-stream blocks and each block on semicolons into
     * parameters; only url parameters are rewritten through the merge, the rest are trimmed and
     * kept. Blocks are rejoined with bare ',' and ';', so any spaces around the separators are
     * dropped.
     */
    public static void playResponse(StargateRtspUri proxyRtspUri, RtspResponse res) throws URISyntaxException, UnsupportedEncodingException {
        checkNotNull(proxyRtspUri);
        checkNotNull(res);

        Optional<String> rtpInfoHeader = Optional.fromJavaUtil(res.getHeader("RTP-Info"));

        if (rtpInfoHeader.isPresent()) {
            String rtpInfoStr = rtpInfoHeader.get();
            List<String> parameterBlocks = new LinkedList<>();

            for (String parameterBlock : rtpInfoStr.split(",")) {
                List<String> params = new LinkedList<>();
                for (String param : parameterBlock.trim().split(";")) {
                    param = param.trim();
                    Matcher matcher =  RTP_INFO_URL_PATTERN.matcher(param);
                    if (matcher.matches()) {
                        URI uri = URI.create(matcher.group(1));
                        URI proxifiedUri = mergeStargateAndDeviceUris(proxyRtspUri, uri);
                        param = format("%s=%s", "url", proxifiedUri.toString());
                    }
                    params.add(param);
                }
                parameterBlocks.add(Joiner.on(';').join(params));
            }

            res.headers().set("RTP-Info", Joiner.on(',').join(parameterBlocks));
        }
    }

    /**
     * Only IP4 is handled: the original address is discarded and replaced by a connection parsed
     * from the fixed line with address 0.0.0.0. IP6 and any other type throw StargateException.
     */
    private static Connection createUnicastConnection(Connection c) throws ParseException, SdpException {
        checkNotNull(c, "Connection data in SDP is null");
        checkNotNull(c.getAddressType(), "Address type of connection data is null");

        switch (c.getAddressType()) {
            case "IP4":
                return new ConnectionFieldParser("c=IN IP4 0.0.0.0").connectionField();
            case "IP6":
                throw new StargateException("IP6 support not implemented");
            default:
                throw new StargateException("Unknown connection type: " + c.getAddressType());
        }
    }

    /**
     * Returns new clones and leaves the input list untouched. The replacement connection is built
     * from the original's connection, which has the same address type as the clone's copy.
     */
    private static List<MediaDescription> createUnicastMediaDescriptions(List<MediaDescription> md)
            throws ParseException, SdpException {
        checkNotNull(md, "Media Descriptions is null");
        List<MediaDescription> unicastMediaDescriptions = new ArrayList<>();
        for (MediaDescription m : md) {
            checkNotNull(m);
            MediaDescription clone = clone(m);

            clone.getMedia().setMediaPort(0);

            if (clone.getConnection() != null) {
                Connection unicast = createUnicastConnection(m.getConnection());
                clone.setConnection(unicast);
            }

            unicastMediaDescriptions.add(clone);
        }
        return unicastMediaDescriptions;
    }


    /**
     * Joins with ';', and an empty start yields the value alone: ("RTP/AVP", "multicast") gives
     * "RTP/AVP;multicast".
     */
    private static String addTransportValue(String transportValues, String valueToAdd) {
        checkNotNull(transportValues);
        checkNotNull(valueToAdd);
        String newTransport = "";
        if (!transportValues.isEmpty()) {
            newTransport = format("%s;%s", transportValues, valueToAdd);
        } else {
            newTransport = valueToAdd;
        }
        return newTransport;
    }

    /**
     * Checks each end on its own to lie within 0..65535 inclusive and throws
     * IllegalArgumentException otherwise; the order of the two ends is not checked, so 6001-6000
     * passes.
     */
    private static void verifyPorts(Pair<Integer, Integer> portPair) {
        int maxPort = 65535; // UDP ports can range from 0-65535
        checkArgument(
                portPair.getLeft() >= 0 &&
                        portPair.getLeft() <= maxPort);
        checkArgument(
                portPair.getRight() >= 0 &&
                        portPair.getRight() <= maxPort);

    }

    /**
     * Media, connection, info and key are cloned, but bandwidths and attributes go into new
     * Vectors that hold the same element objects, so editing an attribute of the clone also edits
     * the original.
     */
    private static MediaDescription clone(MediaDescription original) throws SdpException {
        checkArgument(original != null);

        MediaDescription clone = new MediaDescriptionImpl();
        clone.setMedia((Media) original.getMedia().clone());
        if (original.getConnection() != null) {
            clone.setConnection((Connection) original.getConnection().clone());
        }
        if (original.getInfo() != null) {
            clone.setInfo((Info) original.getInfo().clone());
        }
        clone.setBandwidths(new Vector<>(original.getBandwidths(true)));
        if (original.getKey() != null) {
            clone.setKey((Key) original.getKey().clone());
        }
        clone.setAttributes(new Vector<>(original.getAttributes(true)));
        return clone;
    }

    /**
     * The copy comes from the SessionDescriptionImpl copy constructor; a null original throws
     * IllegalArgumentException.
     */
    private static SessionDescription clone(SessionDescription original) throws SdpException {
        checkArgument(original != null);
        return new SessionDescriptionImpl(original);
    }
}
