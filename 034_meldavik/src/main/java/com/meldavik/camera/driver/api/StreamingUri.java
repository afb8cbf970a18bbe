package com.meldavik.camera.driver.api;

import java.net.URI;
import java.util.Objects;

/**
 * Value pairing a stream URI with a multicast flag. Equality and hash use both fields, so the same
 * URI as unicast and as multicast are two different values.
 */
public class StreamingUri {

    /**
     * URI for streaming device.
     */
    private URI uri;

    /**
     * Indication if the streaming device is a multicast stream.
     */
    private boolean multicast;

    /**
     * Protected, so instances come from the builder or from subclasses. No argument is checked,
     * and a null URI is accepted.
     */
    protected StreamingUri(final URI uri, final boolean multicast) {
        this.uri = uri;
        this.multicast = multicast;
    }

    /**
     * Get the held URI.
     *
     * @return URI for the stream
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Whether this is a multicast stream.
     *
     * @return Is stream multicast
     */
    public boolean isMulticast() {
        return multicast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder to construct a {@link StreamingUri} instance.
     *
     */
    public static class Builder {

        /**
         * URI for streaming device.
         */
        private URI uri;

        /**
         * Indication if the streaming device is a multicast stream.
         */
        private boolean multicast;

        /**
         * Sets the URI for the stream.
         *
         * @param uri URI for the stream
         * @return   Builder for chaining
         */
        public Builder uri(final URI uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Set whether this is a multicast stream.
         *
         * @param multicast Is this a multicast stream
         * @return   Builder for chaining
         */
        public Builder multicast(final boolean multicast) {
            this.multicast = multicast;
            return this;
        }

        /**
         * Construct the immutable {@link StreamingUri} instance.
         *
         * @return  New StreamingUri instance
         */
        public StreamingUri build() {
            // No validation here. If uri() was never called, the result holds a null URI, and
            // multicast stays false unless it was set.
            return new StreamingUri(uri, multicast);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, multicast);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof StreamingUri))
            return false;
        final StreamingUri that = (StreamingUri) obj;
        return Objects.equals(multicast, that.multicast) && Objects.equals(uri, that.uri);
    }
}
