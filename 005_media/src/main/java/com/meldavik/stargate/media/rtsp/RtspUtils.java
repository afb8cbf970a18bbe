/*
 * Helpers for an RTSP client: they work out where requests go, read the Session and Transport
 * headers, and pick the base URI that SDP control attributes are resolved against. They also parse
 * an SDP into a map of absolute control URIs, with the endpoint, RTP map and fmtp of each track.
 * From fmtp text they pull H.264 or MPEG-4 decoder configuration bytes. All members are static and
 * share only immutable patterns and constants, so calls need no order. The one exception is
 * resolveUri, which parseSessionDescriptionControlUris uses to turn each relative control value
 * into an absolute key.
 */
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.stargate.media.util.RtspControlUri;

import gov.nist.javax.sdp.SessionDescriptionImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RtspUtils {
  public static final int DEFAULT_RTSP_PORT = 554;

  private static final Logger LOG = LoggerFactory.getLogger(RtspUtils.class);

  private static final Pattern SESSION_TIMEOUT_PATTERN =
      Pattern.compile("timeout\\s*=\\s*(\\d+)");
  private static final byte[] H264_START_CODE = new byte[] { 0, 0, 0, 1 };
  private static final Pattern H264_FMTP_PATTERN =
      Pattern.compile("sprop-parameter-sets=([A-Za-z0-9/=+,]*)");
  private static final Pattern MPEG4_FMTP_PATTERN = Pattern.compile("config=([A-Fa-f0-9]*)");
  private static final Set<String> AUDIO_VIDEO_TYPES = Sets.newHashSet("audio", "video");
  private static final String DEFAULT_ADDRESS = "0.0.0.0";

  private RtspUtils() { }

  public static HostAndPort getEndpointFromRequest(RtspRequest request) {
    Preconditions.checkNotNull(request);

    URI deviceUri = request.uri();
    String host = deviceUri.getHost();
    int port = (deviceUri.getPort() != -1) ? deviceUri.getPort() : DEFAULT_RTSP_PORT;
    return HostAndPort.fromParts(host, port);
  }

  /**
   * Only the first ";" section after the id is checked for a timeout, and it must be the whole
   * section after trimming. For example, "abc; timeout=30" gives ("abc", 30), while "abc" or
   * "abc;foo=1" keeps the 60 second default. A digit run too long for a long makes Long.parseLong
   * throw NumberFormatException.
   */
  public static Pair<String, Long> getSessionIdAndTimeout(String sessionHeader) {
    Preconditions.checkNotNull(sessionHeader);

    String[] sessionHeaderParts = sessionHeader.split(";");
    String sessionId = sessionHeaderParts[0].trim();
    long timeout = Session.DEFAULT_SESSION_TIMEOUT_SECONDS;
    if (sessionHeaderParts.length > 1) {
      Matcher timeoutMatcher = SESSION_TIMEOUT_PATTERN.matcher(sessionHeaderParts[1].trim());
      if (timeoutMatcher.matches()) {
        String timeoutStr = timeoutMatcher.group(1);
        timeout = Long.parseLong(timeoutStr);
      }
    }
    return Pair.of(sessionId, timeout);
  }

  public static RtspResponse copyResponse(RtspResponse response) {
    Preconditions.checkNotNull(response);

    return new RtspResponseBuilder(response).result();
  }

  public static SessionDescription filterSessionDescriptionForAudioVideoOnly(SessionDescription sdp) throws SdpException {
    Preconditions.checkNotNull(sdp);

    // The media list is replaced on a new SessionDescriptionImpl built from sdp, not on the
    // argument itself.
    SessionDescription filteredSdp = new SessionDescriptionImpl(sdp);
    @SuppressWarnings("unchecked")
    Vector<MediaDescription> origMediaDescriptions = filteredSdp.getMediaDescriptions(true);
    Vector<MediaDescription> filteredMediaDescriptions = new Vector<>();
    for (MediaDescription mediaDescription : origMediaDescriptions) {
      // The media type is compared in lower case, so "Video" is kept; a null type becomes "" and
      // is dropped.
      final String mediaType = Strings.nullToEmpty(mediaDescription.getMedia().getMediaType()).toLowerCase();
      if (AUDIO_VIDEO_TYPES.contains(mediaType)) {
        filteredMediaDescriptions.add(mediaDescription);
      }
    }
    filteredSdp.setMediaDescriptions(filteredMediaDescriptions);
    return filteredSdp;
  }

  @SuppressWarnings("unchecked")
  public static Map<URI, RtspControlUri> parseSessionDescriptionControlUris(
      SessionDescription sdp, URI contentBaseUri) throws ParseException, SdpException, URISyntaxException {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(contentBaseUri);

    // A LinkedHashMap keeps entries in SDP order. A URI that is seen again replaces the earlier
    // value but keeps its first position; for example, a track control of "*" resolves to the base
    // URI and can overwrite the aggregate entry.
    Map<URI, RtspControlUri> controlUriMap = new LinkedHashMap<>();

    // Check for a session level a=control: attribute.
    // If present, the association is direct.
    for (Attribute attribute : (Vector<Attribute>) sdp.getAttributes(true)) {
      if ("control".equals(attribute.getName())) {
        URI controlUri = URI.create(attribute.getValue());
        URI absoluteControlUri = resolveUri(contentBaseUri, controlUri);
        controlUriMap.put(
            absoluteControlUri,
            new RtspControlUri(absoluteControlUri, java.util.Optional.<HostAndPort>empty(),
                RtspControlUri.ControlType.AGGREGATE));
      }
    }

    Optional<String> sdpConnectionAddress = Optional.absent();
    if (sdp.getConnection() != null) {
      sdpConnectionAddress = Optional.fromNullable(sdp.getConnection().getAddress());
    }
    List<MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(true);
    for (MediaDescription mediaDescription : mediaDescriptions) {
      String type = mediaDescription.getMedia().getMediaType();
      String subType = "unknown";
      String fmtp = null;
      SdpRtpMap rtpmap = null;
      Optional<String> mediaConnectionAddress = sdpConnectionAddress;
      if (mediaDescription.getConnection() != null) {
        mediaConnectionAddress =
            Optional.fromNullable(mediaDescription.getConnection().getAddress())
              .or(sdpConnectionAddress);
      }
      int port = mediaDescription.getMedia().getMediaPort();
      HostAndPort mediaDescriptionHostAndPort =
          HostAndPort.fromParts(mediaConnectionAddress.or(DEFAULT_ADDRESS), port);
      // Controls are collected first and added after the loop, because rtpmap and fmtp may come
      // after a=control and every track entry needs them.
      List<URI> controlUris = new ArrayList<>(1);
      for (Attribute attribute : (Vector<Attribute>) mediaDescription.getAttributes(true)) {
        if ("rtpmap".equals(attribute.getName())) {
          try {
            // When several rtpmap lines appear, the last one that decodes wins. A
            // NumberFormatException from a bad number is an IllegalArgumentException too, so it is
            // caught here as well.
            rtpmap = SdpRtpMap.decode(attribute.getValue());
            subType = rtpmap.getSubtype();
          } catch (IllegalArgumentException ex) {
            LOG.debug("RtpMap attribute is not correctly formatted", ex);
          }
        } else if ("control".equals(attribute.getName())) {
          URI controlUri = URI.create(attribute.getValue());
          URI absoluteControlUri = resolveUri(contentBaseUri, controlUri);
          controlUris.add(absoluteControlUri);
        } else if ("fmtp".equals(attribute.getName())) {
          fmtp = attribute.getValue();
        }
      }
      // With no usable rtpmap, a static mapping is taken from the first format number on the m=
      // line, and subType stays "unknown".
      if (rtpmap == null) {
        rtpmap = SdpRtpMap.fromPayloadType(getPayloadType(mediaDescription));
      }
      for (URI controlUri : controlUris) {
        controlUriMap.put(
            controlUri,
            new RtspControlUri(
                controlUri, java.util.Optional.of(mediaDescriptionHostAndPort),
                RtspControlUri.ControlType.TRACK, MediaType.create(type, subType), rtpmap, fmtp));
      }
    }

    return controlUriMap;
  }

  private static RtpPayloadType getPayloadType(MediaDescription mediaDesc) throws SdpParseException {
    Vector<?> mediaFormats = mediaDesc.getMedia().getMediaFormats(false);
    if (mediaFormats != null && mediaFormats.size() > 0) {
      Object payloadType = mediaFormats.get(0);
      // Byte.valueOf only accepts -128 to 127, so a format such as 200 throws
      // NumberFormatException here.
      byte pt = Byte.valueOf(payloadType.toString());
      return RtpPayloadType.fromOrdinal(pt);
    }
    return RtpPayloadType.UNDEFINED;
  }

  public static Optional<byte[]> getExtradataBytesFromFmtp(MediaType mediaType, String fmtp) {
    Preconditions.checkNotNull(mediaType);
    Preconditions.checkNotNull(fmtp);

    // For H.264, each comma-separated base64 parameter set is decoded and given a 00 00 00 01
    // start code. Entries of 3 and 4 decoded bytes give 4+3+4+4 = 15 bytes. The character class
    // stops at ";", so later fmtp parameters are not included, and find() lets the key appear
    // anywhere in the string.
    if (mediaType.is(MediaTypes.H264)) {
      Matcher matcher = H264_FMTP_PATTERN.matcher(fmtp);
      if (matcher.find()) {
        String[] nals = matcher.group(1).split(",");
        ByteBuf buf = Unpooled.buffer();
        for (String nal : nals) {
          byte[] raw = Base64.decodeBase64(nal);
          buf.writeBytes(H264_START_CODE);
          buf.writeBytes(raw);
        }
        byte[] finished = new byte[buf.readableBytes()];
        buf.readBytes(finished);
        return Optional.of(finished);
      }
    } else if (mediaType.is(MediaTypes.MPEG4)) {
      // MPEG-4 config is hex text, so eight hex digits become four bytes.
      Matcher matcher = MPEG4_FMTP_PATTERN.matcher(fmtp);
      if (matcher.find()) {
        String hexcoded = matcher.group(1);
        return Optional.of(DatatypeConverter.parseHexBinary(hexcoded));
      }
    }

    // Any other media type, or a missing key, gives absent rather than an empty array.
    return Optional.absent();
  }

  public static Pair<Optional<ByteBuffer>, Optional<ByteBuffer>> getSpsAndPpsFromH264Fmtp(String fmtp) {
    Preconditions.checkNotNull(fmtp);

    Optional<ByteBuffer> spsOpt = Optional.absent();
    Optional<ByteBuffer> ppsOpt = Optional.absent();

    Matcher matcher = H264_FMTP_PATTERN.matcher(fmtp);
    if (matcher.find()) {
      String[] nals = matcher.group(1).split(",");
      // The first entry is taken as the SPS and the second as the PPS; with fewer than two entries
      // both stay absent.
      if (nals.length >= 2) {
        byte[] spsBytes = org.apache.commons.codec.binary.Base64.decodeBase64(nals[0]);
        spsOpt = Optional.of(ByteBuffer.wrap(spsBytes));
        byte[] ppsBytes = org.apache.commons.codec.binary.Base64.decodeBase64(nals[1]);
        ppsOpt = Optional.of(ByteBuffer.wrap(ppsBytes));
      }
    }

    return Pair.of(spsOpt, ppsOpt);
  }

  public static URI resolveUri(URI base, URI control) throws URISyntaxException {
    String prefix = base.toString();
    String suffix = control.toString();
    if ("*".equals(suffix)) {
      return base;
    }
    String sep = "";
    if (control.isAbsolute()) {
      prefix = "";
    } else if (!prefix.endsWith("/") && suffix.length() > 0 && suffix.charAt(0) != '/') {
      sep = "/";
    }
    String uriStr = String.format("%s%s%s", prefix, sep, suffix);
    return new URI(uriStr);
  }

  public static Pair<Integer, Integer> getPortPair(String transportHeader, String portIdentifier) {
    Preconditions.checkNotNull(transportHeader);
    Preconditions.checkNotNull(portIdentifier);
    Preconditions.checkArgument(!portIdentifier.isEmpty());

    // portIdentifier goes into the regex unescaped, so it is read as pattern syntax.
    Pattern portPattern = Pattern.compile(String.format("%s\\s*=\\s*(\\d+)(-(\\d+))?", portIdentifier));

    Integer port1 = null;
    Integer port2 = null;

    String[] transportSections = transportHeader.split(";");
    for (String transportHeaderSection : transportSections) {
      transportHeaderSection = transportHeaderSection.trim();
      // matches() needs the whole trimmed section to be "name=port" or "name=port-port"; only the
      // first such section is used.
      Matcher matcher = portPattern.matcher(transportHeaderSection);
      if (matcher.matches()) {
        int numTransportGroupsForPortPair = 3;
        int numGroups = matcher.groupCount();
        // The range part is optional; without it the second port follows the first.
        if (numGroups == numTransportGroupsForPortPair && matcher.group(3) != null) {
          port1 = Integer.valueOf(matcher.group(1));
          port2 = Integer.valueOf(matcher.group(3));
        } else {
          port1 = Integer.valueOf(matcher.group(1));
          // "client_port=5000" gives (5000, 5001), and "client_port=5000-5003" gives (5000, 5003).
          // When no section matches, both values are null.
          port2 = port1 + 1;
        }
        break;
      }
    }

    return Pair.of(port1, port2);
  }

  /**
   * Content-Base takes priority, then Content-Location, then the request URI. URI.create throws
   * IllegalArgumentException on a malformed header value.
   */
  public static URI selectBaseUri(RtspResponse response, URI requestUri) {
    if (response.getContentBase().isPresent()) {
      return URI.create(response.getContentBase().get());
    }
    if (response.getHeader("Content-Location").isPresent()) {
      return URI.create(response.getHeader("Content-Location").get());
    }
    return requestUri;
  }

}
