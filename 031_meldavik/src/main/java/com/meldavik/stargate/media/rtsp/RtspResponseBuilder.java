package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.nio.charset.StandardCharsets;

import javax.sdp.SessionDescription;

/**
 * Builder for Rtsp responses.
 * 
 */
public class RtspResponseBuilder {

    /**
     * Mutated in place by every setter; result() returns this same instance.
     */
    private final RtspResponse result;

    public RtspResponseBuilder() {
        // Defaults to a 200 OK status.
        this(RtspResponseStatuses.OK);
    }

    public RtspResponseBuilder(HttpResponseStatus status) {
        this.result = new RtspResponse(status);
    }

    public RtspResponseBuilder(RtspResponse rtspResponse) {
        Preconditions.checkNotNull(rtspResponse);
        // Copies the given response, so changes made through this builder leave the argument
        // untouched.
        this.result = new RtspResponse(rtspResponse);
    }

    /**
     * Sets the response headers from the supplied HttpHeaders.
     * 
     * @param headers
     *            the headers to add to this builders' response headers
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder headers(HttpHeaders headers) {
        this.result.setHeaders(headers);
        return this;
    }

    /**
     * Add the specified header name and value to the Response as the headers to
     * the builder's response
     * 
     * @param key
     *            the name of the header
     * @param value
     *            the value of the header
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder header(CharSequence key, Object value) {
        // Sets rather than appends, replacing any value already present for this key.
        this.result.setHeader(key, value);
        return this;
    }

    /**
     * Add a value for the given header name to the Response as the value to the
     * builder's response
     * 
     * @param key
     *            the name of the header
     * @param value
     *            the value to add to the header
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder addHeaderValue(CharSequence key, Object value) {
        // Appends, so a header can carry several values, unlike header().
        this.result.addHeader(key, value);
        return this;
    }

    public RtspResponseBuilder setPublic(Object value) {
        // The named helpers below all go through header(), so each replaces any earlier value of
        // that header.
        header("Public", value);
        return this;
    }

    public RtspResponseBuilder transport(Object value) {
        header("Transport", value);
        return this;
    }

    public RtspResponseBuilder location(Object value) {
        header("Location", value);
        return this;
    }

    public RtspResponseBuilder session(Object value) {
        header("Session", value);
        return this;
    }

    public RtspResponseBuilder rtpInfo(Object value) {
        header("Rtp-Info", value);
        return this;
    }

    public RtspResponseBuilder contentBase(Object value) {
        header("Content-Base", value);
        return this;
    }

    /**
     * Sets the version of the RTSP Response
     * 
     * @param version
     *            the version
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder version(HttpVersion version) {
        this.result.setVersion(version);
        return this;
    }

    /**
     * Sets the content frm an SDP object, using its string representation, and
     * sets Content-Type too
     * 
     * @param sdp
     *            the SDP object to be content
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder content(SessionDescription sdp) {
        this.result.setContent(sdp.toString().getBytes(StandardCharsets.UTF_8));
        // The content type is set after the body, replacing any Content-Type given earlier.
        this.header("Content-Type", MimeType.ApplicationSDP);
        return this;
    }

    /**
     * Sets the contents from a parameters object, using its string
     * representation, and sets Content-Type to "text/parameters"
     * 
     */
    public RtspResponseBuilder parameters(Object params) {
        // The body is the UTF-8 bytes of toString(), so the parameters object has to render itself
        // in wire format.
        this.result.setContent(params.toString().getBytes(StandardCharsets.UTF_8));
        this.header("Content-Type", MimeType.TextParameters);
        return this;
    }

    /**
     * Sets the content to the given text.
     * 
     * @param text
     *            the plain text to set content too
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder text(String text) {
        this.result.setContent(text.getBytes(StandardCharsets.UTF_8));
        this.header("Content-Type", MimeType.ApplicationText);
        return this;
    }

    /**
     * Sets the content to the byte contents in the given buf.
     * 
     * @param buf
     *            the {@link ByteBuf} containing the content to set
     * @return this builder, for method chaining
     */
    public RtspResponseBuilder content(ByteBuf buf) {
        // Unlike the other content setters, this leaves Content-Type unchanged.
        this.result.setContent(buf);
        return this;
    }

    /**
     * Returns the newly created Response object
     * 
     * @return the complete response
     */
    public RtspResponse result() {return this.result;}
}
