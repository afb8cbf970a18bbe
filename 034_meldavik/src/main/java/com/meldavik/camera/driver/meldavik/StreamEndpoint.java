package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.util.network.UriUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

/**
 * Meldavik video stream endpoint.
 */
public class StreamEndpoint {
    private static final int RTSP_PORT = 554;
    private URI url;
    private boolean isMulticast;
    private int id;
    private MeldavikDataSourceTypeEnum type;

    /**
     * Create a Meldavik stream endpoint instance.
     *
     * @param rtspUrl The full rtsp url of the stream.
     * @param transmissionType The transmission (unicast or multicast) associated with the url.
     * @param id The id of the stream.
     * @param soapPort The port on which the device's web server is running.  Used to detect
     *  if RTSP is running on the default port or on the web server port.
     */
    public StreamEndpoint(String rtspUrl, String transmissionType, int id, int soapPort) {
        try {
            boolean isRtsp = rtspUrl.startsWith("rtsp://");
            this.type = isRtsp ? MeldavikDataSourceTypeEnum.RTSP : MeldavikDataSourceTypeEnum.HTTP;

            this.url = new URI(rtspUrl);

            //if the RTSP port is the same as the web server port, then adjust the URI to use port 554.
            if ( isRtsp && UriUtil.getPortOrDefault(url) == soapPort ) {
                this.url = UriBuilder
                        .fromUri(rtspUrl)
                        .port(RTSP_PORT)
                        .build();
            }

            // Only the exact lowercase string "multicast" counts; null or any other value means
            // unicast.
            this.isMulticast = (transmissionType != null && transmissionType.equals("multicast"));
            this.id = id;
        }
        catch (URISyntaxException e) {
            throw new MeldavikDriverException("Failed to create URI: " + rtspUrl, e);
        }
    }

    /**
     * The rtsp url for the stream.
     *
     * @return the uri
     */
    public URI getUrl() {
        return url;
    }

    /**
     * Whether or not the stream is multocast
     *
     * @return true if the the stream is multicast, false if unicast
     */
    public boolean isMulticast() {
        return isMulticast;
    }

    /**
     * The type of stream (RTSP or HTTP)
     *
     * @return the type of stream
     */
    public MeldavikDataSourceTypeEnum getType() {
        return type;
    }

    /**
     * The id of the stream
     *
     * @return the id of the stream
     */
    public int getStreamId() {
        return id;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(StreamEndpoint.class)
            .add("url", this.url)
            .add("multicast", this.isMulticast)
            .add("stream id", this.id)
            .toString();
    }

    /**
     * Type is left out of equality and hashing, so endpoints that differ only in RTSP/HTTP type
     * compare equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.isMulticast, this.url);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamEndpoint)) {
            return false;
        }
        final StreamEndpoint other = (StreamEndpoint) obj;
        return Objects.equals(this.id, other.id) &&
            Objects.equals(this.isMulticast, other.isMulticast) &&
            Objects.equals(this.url, other.url);
    }
}
