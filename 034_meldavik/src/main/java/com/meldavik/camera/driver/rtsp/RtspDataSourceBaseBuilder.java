package com.meldavik.camera.driver.rtsp;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Fluent builder base. T is the concrete subclass type, so every with* call returns that subclass
 * and chained calls keep access to subclass setters. The unchecked casts rely on each subclass
 * passing itself as T.
 */
public class RtspDataSourceBaseBuilder<T extends RtspDataSourceBaseBuilder<?>> {

    protected String id;
    protected boolean coercionSupported;
    protected boolean disableTcpKeepAlives;
    protected boolean disableRtspKeepAlives;
    protected Optional<Credentials> credentials;
    protected Optional<URI> unicastRtspEndpoint;
    protected Optional<URI> multicastRtspEndpoint;
    protected TransportPreference transportPreference;
    protected RtcpTimestampCorrelator rtcpTimestampCorrelator;
    protected Host deviceHost;
    protected Predicate<RtspControlUri> trackFilter;
    protected MediaReceiver mediaReceiver;

    /**
     * @param deviceHost
     *            The address utilized by the client to access this device.
     *            Important in a NAT environment as the cameras view of its own
     *            IP on the network may be different than what it is being
     *            accessed as.
     */
    public RtspDataSourceBaseBuilder(Host deviceHost) {
        this.deviceHost = deviceHost;
        // clear() installs the defaults. The constructor calls it after deviceHost is set, and
        // clear() leaves deviceHost alone, so resetting a builder keeps the host.
        this.clear();
    }

    @SuppressWarnings("unchecked")
    public T clear() {
        this.id = null;
        this.coercionSupported = false;
        this.disableTcpKeepAlives = false;
        this.disableRtspKeepAlives = false;
        this.credentials = Optional.empty();
        this.unicastRtspEndpoint = Optional.empty();
        this.multicastRtspEndpoint = Optional.empty();
        this.transportPreference = TransportPreference.DEFAULT;
        this.mediaReceiver = null;
        // The default filter accepts every track, so trackFilter is never null after clear().
        this.trackFilter = (controlUri) -> {
            return true;
        };
        return (T) this;
    }

    public T withId(String id) {
        this.id = Objects.requireNonNull(id);
        return (T) this;
    }

    /**
     * Rejects a null Optional, but an empty Optional is accepted and means no credentials.
     */
    public T withCredentials(Optional<Credentials> creds) {
        this.credentials = Objects.requireNonNull(creds);
        return (T) this;
    }

    /**
     * A null argument here clears credentials instead of throwing, unlike the Optional overload.
     */
    public T withCredentials(Credentials creds) {
        this.credentials = Optional.ofNullable(creds);
        return (T) this;
    }

    /**
     *
     * @param trackFilter
     *            A predicate that indicates if the RTP track that is hosted by
     *            the URI provided will be used in the creation of holding
     *            pipelines (vs. ignored).
     */
    public T withRtspTrackFilter(Predicate<RtspControlUri> trackFilter) {
        this.trackFilter = Objects.requireNonNull(trackFilter);
        return (T) this;
    }

    public T withUnicastRtspEndpoint(URI rtspEndpoint) {
        return withUnicastRtspEndpoint(Optional.<URI> ofNullable(rtspEndpoint));
    }

    /**
     * Rewrites the URI host to deviceHost when needed, so a camera behind NAT that reports its own
     * internal IP is reached at the address the client uses. An empty Optional clears the
     * endpoint. A null Optional throws.
     */
    public T withUnicastRtspEndpoint(Optional<URI> rtspEndpoint) {
        this.unicastRtspEndpoint = rtspEndpoint.map((uri) -> {
            return NetworkUtil.replaceUriHostIfNeeded(uri, deviceHost);
        });
        return (T) this;
    }

    public T withMulticastRtspEndpoint(URI rtspEndpoint) {
        return withMulticastRtspEndpoint(Optional.<URI> ofNullable(rtspEndpoint));
    }

    public T withMulticastRtspEndpoint(Optional<URI> rtspEndpoint) {
        this.multicastRtspEndpoint = rtspEndpoint.map((uri) -> {
            return NetworkUtil.replaceUriHostIfNeeded(uri, deviceHost);
        });
        return (T) this;
    }

    public T withTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = Objects.requireNonNull(transportPreference);
        return (T) this;
    }

    /**
     * Null is accepted. The data source then creates its own correlator.
     */
    public T withRtcpTimestampCorrelator(RtcpTimestampCorrelator rtcpTimestampCorrelator) {
        this.rtcpTimestampCorrelator = rtcpTimestampCorrelator;
        return (T) this;
    }

    /**
     * Enables transport coercion when the transport configuration is
     * selected.
     */
    public T withCoercionSupport() {
        this.coercionSupported = true;
        return (T) this;
    }

    public T disableRtspKeepAlives() {
        this.disableRtspKeepAlives = true;
        return (T) this;
    }

    /**
     * By default, any data coming off of an RTSP variant will be forwarded to
     * all connected receivers. However, if you would like to intercept or
     * connect to the output of this data source for another process and do
     * not want to duplicate the RTSP traffic, you can provide and set a media
     * distribution object.
     */
    public T withMediaReceiver(MediaReceiver receiver) {
        this.mediaReceiver = Objects.requireNonNull(receiver);
        return (T) this;
    }

    /**
     * Set to skip TCP keep alives.
     */
    public T disableTcpKeepAlives() {
        this.disableTcpKeepAlives = true;
        return (T) this;
    }
}
