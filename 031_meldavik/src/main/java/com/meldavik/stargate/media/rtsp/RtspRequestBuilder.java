package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Builder for RTSP requests <code>
 * RtspRequestBuilder builder = new RtspRequestBuilder(method, uri);
 *  
 * RtspRequest request = builder.accept(mimetype)
 *                              .public_("metadata")
 *                              .range(DateTime.now())
 *                              .scale(1)
 *                              .transport("RTP/AVP;unicast;client_port=0-0")
 *                              .build();
 * </code> Methods can be called in any order.
 * 
 */
public class RtspRequestBuilder {
    /**
     * All setters write straight into this one instance, so build() hands out the same object each
     * time and later calls keep changing it.
     */
    private final RtspRequest request;

    /**
     * Constructor takes a required method and uri.
     * 
     * @param method
     *            the method
     * @param uri
     *            the uri
     */
    public RtspRequestBuilder(HttpMethod method, URI uri) {
        this.request = new RtspRequest(method, uri);
    }

    /**
     * Sets the Accept header to the 'media' part of the supplied MIME type.
     * 
     * @param pair
     *            the mime type to set the "Accept" header too, from
     *            {@link MimeType}.<code>.getMediaType()</code>
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder accept(MimeType pair) {
        // Delegates, so the null check on the resulting media type applies here too.
        return accept(pair.getMediaType());
    }

    /**
     * Sets the Accept header to the supplied value
     * 
     * @param mediaType
     *            the media type to set the "Accept" header too
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder accept(MediaType mediaType) {
        Preconditions.checkNotNull(mediaType);
        this.request.setAccept(mediaType.toString());
        return this;
    }

    
    /**
     * Key and value must both be non-null; a null fails fast with NullPointerException before the
     * request is touched.
     */
    public RtspRequestBuilder header(CharSequence key, Object value) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        this.request.setHeader(key, value);
        return this;
    }
    
    /**
     * Each entry is set with setHeader, so these override any value set earlier for the same key.
     * A null key or value stops the loop partway, leaving earlier entries already applied.
     */
    public RtspRequestBuilder headers(ImmutableMap<String, String> headers) {
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            Preconditions.checkNotNull(entry.getKey());
            Preconditions.checkNotNull(entry.getValue());
            this.request.setHeader(entry.getKey(), entry.getValue());
        }

        return this;
        
    }

    /**
     * Sets the Public header to the supplied value
     * 
     * @param publicHeader
     *            the value to set the "Public" header to
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder public_(String publicHeader) {
        Preconditions.checkNotNull(publicHeader);
        this.request.setPublic(publicHeader);
        return this;
    }

    /**
     * Sets the RTSP Range header to the given {@link Range}
     * 
     * @param range
     *            the range to set the "Range" header to
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder range(Range range) {
        Preconditions.checkNotNull(range);
        this.request.setRange(range);
        return this;
    }

    /**
     * Sets the RTSP Range header to the given DateTime
     * 
     * @param start
     *            the start time for the Range
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder range(DateTime start) {
        Preconditions.checkNotNull(start);
        // Only a start time is given, so the range is built from the start alone.
        Range range = Range.fromStartTime(start);
        this.request.setRange(range);
        return this;
    }

    /**
     * Sets the RTSP Range header to the given DateTime range
     * 
     * @param start
     *            the start time for the Range
     * @param end
     *            the end time for the Range
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder range(DateTime start, DateTime end) {
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        // Start and end are passed as given; their order is not checked here.
        Range range = Range.fromParts(start, end);
        this.request.setRange(range);
        return this;
    }

    /**
     * Set the scale to the given value
     * 
     * @param scaleValue
     *            the value to set the scale header to
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder scale(double scaleValue) {
        // No check on the value; zero or negative scales are passed through unchanged.
        this.request.setScale(scaleValue);
        return this;
    }

    /**
     * Sets the session value. If the value is null or empty then sets no header
     * 
     * @param headerValue
     *            the value of the header
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder session(String headerValue) {
        // A null or empty value leaves any session set earlier untouched instead of clearing it.
        if (!Strings.isNullOrEmpty(headerValue)) {
            this.request.setSession(headerValue);
        }

        return this;
    }

    /**
     * Sets the RTSP Transport header to the supplied value
     * 
     * @param transportHeader
     *            the value to set the "Transport" header to
     * @return this builder, for function chaining
     */
    public RtspRequestBuilder transport(String transportHeader) {
        Preconditions.checkNotNull(transportHeader);
        this.request.setTransport(transportHeader);
        return this;
    }

    /**
     * Returns the assembled RtspRequest
     * 
     * @return the request
     */
    public RtspRequest build() {
        // Returns the live request rather than a copy, so reusing this builder changes requests
        // already built.
        return this.request;
    }
}
