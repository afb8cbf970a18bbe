package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import java.net.URI;
import java.util.Optional;

import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.onvif.ver20.media.wsdl.GetStreamUri;
import org.onvif.ver20.media.wsdl.GetStreamUriResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the device for the RTSP URIs of a profile (GetStreamUri), through Media2 when the device
 * offers it and Media1 otherwise. A multicast URI is only asked for when the device supports RTP
 * multicast and the profile carries the configuration of that media type. Every failure gives an
 * empty result, so a stream without a URI is left unconfigured instead of failing the camera.
 */
public final class VxRtspUriHelper {

    private static final Logger LOG = LoggerFactory.getLogger(VxRtspUriHelper.class);

    private static final String MEDIA2_UNICAST = "RtspUnicast";
    private static final String MEDIA2_MULTICAST = "RtspMulticast";

    private VxRtspUriHelper() {
    }

    public static Optional<URI> getUnicastUri(OnvifCapabilities capabilities, Optional<VxProfile> profile) {
        return profile.flatMap(p -> getStreamUri(capabilities, p, false));
    }

    public static Optional<URI> getVideoMulticastUri(OnvifCapabilities capabilities, Optional<VxProfile> profile) {
        return profile.filter(p -> p.getVideoEncoder() != null && p.getVideoEncoder().getMulticast() != null)
                .flatMap(p -> getMulticastUri(capabilities, p));
    }

    public static Optional<URI> getAudioMulticastUri(OnvifCapabilities capabilities, Optional<VxProfile> profile) {
        return profile.filter(p -> p.getAudioEncoder() != null)
                .flatMap(p -> getMulticastUri(capabilities, p));
    }

    public static Optional<URI> getMetadataMulticastUri(OnvifCapabilities capabilities, Optional<VxProfile> profile) {
        return profile.filter(p -> p.getMetadata() != null)
                .flatMap(p -> getMulticastUri(capabilities, p));
    }

    private static Optional<URI> getMulticastUri(OnvifCapabilities capabilities, VxProfile profile) {
        if (!capabilities.supportsRTPMulticast()) {
            return Optional.empty();
        }
        return getStreamUri(capabilities, profile, true);
    }

    private static Optional<URI> getStreamUri(OnvifCapabilities capabilities, VxProfile profile, boolean multicast) {
        try {
            Optional<String> uri;
            if (capabilities.supportsMedia2()) {
                GetStreamUri request = new GetStreamUri();
                request.setProtocol(multicast ? MEDIA2_MULTICAST : MEDIA2_UNICAST);
                request.setProfileToken(profile.getToken());
                uri = Optional.ofNullable(capabilities.getMedia2Service()
                                .invoker(request, GetStreamUriResponse.class)
                                .invoke())
                        .map(GetStreamUriResponse::getUri);
            } else {
                Transport transport = new Transport();
                transport.setProtocol(TransportProtocol.RTSP);
                StreamSetup setup = new StreamSetup();
                setup.setStream(multicast ? StreamType.RTP_MULTICAST : StreamType.RTP_UNICAST);
                setup.setTransport(transport);
                org.onvif.ver10.media.wsdl.GetStreamUri request = new org.onvif.ver10.media.wsdl.GetStreamUri();
                request.setStreamSetup(setup);
                request.setProfileToken(profile.getToken());
                uri = Optional.ofNullable(capabilities.getMedia1Service()
                                .invoker(request, org.onvif.ver10.media.wsdl.GetStreamUriResponse.class)
                                .invoke())
                        .map(org.onvif.ver10.media.wsdl.GetStreamUriResponse::getMediaUri)
                        .map(MediaUri::getUri);
            }
            return uri.filter(u -> !u.isBlank()).map(URI::create);
        } catch (Exception ex) {
            LOG.warn("GetStreamUri ({}) failed for profile {} at '{}' - {}", multicast ? "multicast" : "unicast",
                    profile.getToken(), capabilities.getHost(), ex.getMessage());
            return Optional.empty();
        }
    }
}
