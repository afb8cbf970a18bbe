package com.meldavik.stargate.media.util;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * A control URI taken from a session description: the aggregate one (the whole presentation) or
 * one per track, with what the SDP says of the track (media type, endpoint from its c=/m= lines,
 * rtpmap, fmtp and payload type).
 */
public final class RtspControlUri {

    public enum ControlType {
        AGGREGATE,
        TRACK
    }

    private final URI controlUri;
    private final Optional<HostAndPort> hostAndPort;
    private final ControlType controlType;
    private final MediaType mediaType;
    private final Optional<SdpRtpMap> rtpMap;
    private final Optional<String> fmtp;
    private final Optional<Integer> payloadType;

    public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType) {
        this(controlUri, hostAndPort, controlType, MediaType.ANY_TYPE);
    }

    public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType,
            MediaType mediaType) {
        this(controlUri, hostAndPort, controlType, mediaType, null, null);
    }

    /**
     * The payload type is the rtpmap's, when there is one.
     */
    public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType,
            MediaType mediaType, SdpRtpMap rtpMap, String fmtp) {
        this(controlUri, hostAndPort, controlType, mediaType, rtpMap, fmtp,
                Optional.ofNullable(rtpMap).map(map -> (int) map.getPayloadTypeByte()));
    }

    public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType,
            MediaType mediaType, SdpRtpMap rtpMap, String fmtp, Optional<Integer> payloadType) {
        this.controlUri = Preconditions.checkNotNull(controlUri);
        this.hostAndPort = Preconditions.checkNotNull(hostAndPort);
        this.controlType = Preconditions.checkNotNull(controlType);
        this.mediaType = Preconditions.checkNotNull(mediaType);
        this.rtpMap = Optional.ofNullable(rtpMap);
        this.fmtp = Optional.ofNullable(fmtp);
        this.payloadType = Preconditions.checkNotNull(payloadType);
    }

    public URI getControlUri() {
        return controlUri;
    }

    /**
     * Where the SDP says the track's media goes (a multicast group and port for multicast
     * sessions); empty for the aggregate URI.
     */
    public Optional<HostAndPort> getHostAndPortOpt() {
        return hostAndPort;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Optional<SdpRtpMap> getRtpMap() {
        return rtpMap;
    }

    public Optional<String> getFmtp() {
        return fmtp;
    }

    public Optional<Integer> getPayloadType() {
        return payloadType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtspControlUri)) {
            return false;
        }
        RtspControlUri other = (RtspControlUri) obj;
        return controlUri.equals(other.controlUri) && hostAndPort.equals(other.hostAndPort)
                && controlType == other.controlType && mediaType.equals(other.mediaType)
                && fmtp.equals(other.fmtp) && payloadType.equals(other.payloadType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(controlUri, hostAndPort, controlType, mediaType, fmtp, payloadType);
    }

    @Override
    public String toString() {
        return String.format("%s %s (%s%s%s)", controlType, controlUri, mediaType,
                hostAndPort.map(hp -> " at " + hp).orElse(""), fmtp.map(f -> ", fmtp " + f).orElse(""));
    }
}
