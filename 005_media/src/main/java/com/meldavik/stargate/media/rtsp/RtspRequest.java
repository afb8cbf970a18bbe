package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * An RTSP request: method, URI, headers and body, plus attributes that the server attaches while
 * handling it (such as the channel it arrived on). Attributes are not part of the message, so they
 * are neither printed nor compared.
 */
public class RtspRequest extends RtspMessage {
    private final HttpMethod method;
    private URI uri;
    private final Map<Object, Object> attributes = new HashMap<>();

    public RtspRequest(HttpMethod method, URI uri) {
        super();
        this.method = Preconditions.checkNotNull(method);
        this.uri = Preconditions.checkNotNull(uri);
    }

    public HttpMethod method() {
        return method;
    }

    public String methodAsString() {
        return method.name();
    }

    public URI uri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = Preconditions.checkNotNull(uri);
    }

    /**
     * A request for recorded video: its Range is a clock (absolute time) range, or it carries a
     * Scale header.
     */
    public boolean isPlaybackRequest() {
        return getRange().map(range -> range.contains("clock=")).orElse(false) || containsHeader("Scale");
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    /**
     * Gives absent when the attribute is missing or is not of the requested type.
     */
    public <T> Optional<T> getAttribute(Object key, Class<T> clazz) {
        Object value = attributes.get(key);
        return clazz.isInstance(value) ? Optional.of(clazz.cast(value)) : Optional.empty();
    }

    public static RtspRequestBuilder builder(HttpMethod method, URI uri) {
        return new RtspRequestBuilder(method, uri);
    }

    /**
     * The request line "METHOD uri VERSION", then the headers and body.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append(method.name()).append(" ")
                .append(uri).append(" ")
                .append(version().text()).append("\r\n")
                .append(super.toString())
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RtspRequest) || !super.equals(obj)) {
            return false;
        }
        RtspRequest other = (RtspRequest) obj;
        return method.equals(other.method) && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), method, uri);
    }

    /**
     * Every setter changes one request created up front, and build() returns that instance.
     */
    public static class RtspRequestBuilder {
        private final RtspRequest result;

        private RtspRequestBuilder(HttpMethod method, URI uri) {
            result = new RtspRequest(method, uri);
        }

        public RtspRequestBuilder header(CharSequence name, Object value) {
            result.setHeader(name, value);
            return this;
        }

        public RtspRequestBuilder accept(MimeType mimeType) {
            result.setAccept(mimeType.toString());
            return this;
        }

        public RtspRequestBuilder session(String session) {
            result.setSession(session);
            return this;
        }

        public RtspRequestBuilder transport(String transport) {
            result.setTransport(transport);
            return this;
        }

        public RtspRequest build() {
            return result;
        }
    }
}
