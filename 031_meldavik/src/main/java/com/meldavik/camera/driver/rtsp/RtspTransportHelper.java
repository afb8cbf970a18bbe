package com.meldavik.camera.driver.rtsp;

import com.meldavik.camera.driver.api.TransportPreference;

import java.net.URI;
import java.util.Optional;

/**
 * Chooses the RTSP endpoint and the transport coercion of an RTSP data source from its transport
 * preference.
 */
public final class RtspTransportHelper {

    private RtspTransportHelper() {
    }

    /**
     * The multicast endpoint when multicast is preferred and the device gave one; otherwise the
     * unicast endpoint, or the multicast one where the device gave no unicast endpoint.
     *
     * @throws IllegalStateException when the device gave neither
     */
    public static URI selectRtspEndpoint(Optional<URI> unicastRtspEndpoint, Optional<URI> multicastRtspEndpoint,
            TransportPreference transportPreference) {
        if (transportPreference == TransportPreference.MULTICAST && multicastRtspEndpoint.isPresent()) {
            return multicastRtspEndpoint.get();
        }
        if (unicastRtspEndpoint.isPresent()) {
            return unicastRtspEndpoint.get();
        }
        return multicastRtspEndpoint.orElseThrow(() -> new IllegalStateException("No RTSP endpoint available"));
    }

    /**
     * Where the device can be asked for either transport on the same endpoint, the preference is
     * forced in the SETUP request; otherwise the device's own choice is kept.
     */
    public static RtspStreamer.TransportCoercion selectTransportCoercionMethod(TransportPreference transportPreference,
            boolean coercionSupported) {
        if (!coercionSupported || transportPreference == null) {
            return RtspStreamer.TransportCoercion.DEFAULT;
        }
        switch (transportPreference) {
            case MULTICAST:
                return RtspStreamer.TransportCoercion.MULTICAST;
            case UNICAST:
                return RtspStreamer.TransportCoercion.UNICAST;
            default:
                return RtspStreamer.TransportCoercion.DEFAULT;
        }
    }
}
