/*
 * Models an RTSP response as a status on top of the headers, version and body held by RtspMessage.
 * Text rendering puts a status line before the base class text, and equality combines the base
 * comparison with the status text. The nested builder creates one response when it is constructed
 * and mutates it on every call. build() hands back that same instance, so calls made on the
 * builder afterwards still change the returned response.
 */
package com.meldavik.stargate.media.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.sdp.SessionDescription;

public class RtspResponse extends RtspMessage {
    private HttpResponseStatus status;

    RtspResponse() {
        this(RtspResponseStatuses.OK);
    }

    RtspResponse(HttpResponseStatus status) {
        super();

        this.status = status;
    }

    RtspResponse(RtspResponse rtspResponse) {
        super(rtspResponse);

        // Builds a fresh HttpResponseStatus from the code and reason phrase rather than sharing
        // the source's status object.
        this.status = new HttpResponseStatus(
                rtspResponse.status.code(),
                rtspResponse.status.reasonPhrase()
        );
    }

    public RtspResponse copy() {
        return new RtspResponse(this);
    }

    public HttpResponseStatus status() {
        return status;
    }

    @Override
    public String toString() {
        // Netty renders the status as code, space, reason phrase, so OK gives "200 OK". The line
        // becomes the version text, a space, "200 OK" and CRLF, followed by the base class text.
        return new StringBuilder()
                .append(version().text()).append(" ")
                .append(status.toString()).append("\r\n")
                .append(super.toString())
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof RtspResponse)) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        RtspResponse other = (RtspResponse) obj;

        // Comparing toString() requires both code and reason phrase to match, so a 200 with a
        // custom phrase is not equal to OK. hashCode hashes the status object, and Netty hashes
        // that by code, so equal responses still hash alike.
        return status.toString().equals(other.status.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(),
                status
        );
    }

    public static RtspResponseBuilder builder() {
        return new RtspResponseBuilder();
    }

    public static RtspResponseBuilder builder(HttpResponseStatus status) {
        return new RtspResponseBuilder(status);
    }

    public static class RtspResponseBuilder {
        /**
         * The single instance every builder call writes into. It is returned without copying.
         */
        private final RtspResponse result;

        private RtspResponseBuilder() {
            this(RtspResponseStatuses.OK);
        }

        private RtspResponseBuilder(HttpResponseStatus status) {
            result = new RtspResponse(status);
        }

        public RtspResponseBuilder headers(HttpHeaders headers) {
            result.setHeaders(headers);
            return this;
        }

        public RtspResponseBuilder header(CharSequence name, Object value) {
            result.setHeader(name, value);
            return this;
        }

        public RtspResponseBuilder addHeaderValue(CharSequence name, Object value) {
            result.addHeader(name, value);
            return this;
        }

        public RtspResponseBuilder setPublic(Object value) {
            // Each named header helper goes through header() rather than addHeaderValue().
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
            header("RTP-Info", value);
            return this;
        }

        public RtspResponseBuilder contentBase(Object value) {
            header("Content-Base", value);
            return this;
        }

        public RtspResponseBuilder version(HttpVersion version) {
            result.setVersion(version);
            return this;
        }

        public RtspResponseBuilder content(SessionDescription sdp) {
            // The body is the SDP text encoded as UTF-8 with a matching Content-Type. A later
            // content, parameters or text call replaces both the body and the type.
            result.setContent(sdp.toString().getBytes(StandardCharsets.UTF_8));
            header("Content-Type", MimeType.ApplicationSDP);
            return this;
        }

        public RtspResponseBuilder parameters(Object params) {
            result.setContent(params.toString().getBytes(StandardCharsets.UTF_8));
            header("Content-Type", MimeType.TextParameters);
            return this;
        }

        public RtspResponseBuilder text(String text) {
            result.setContent(text.getBytes(StandardCharsets.UTF_8));
            header("Content-Type", MimeType.ApplicationText);
            return this;
        }

        /**
         * Unlike the other body setters, this leaves Content-Type untouched, so the caller must
         * set it with header().
         */
        public RtspResponseBuilder content(ByteBuf buf) {
            result.setContent(buf);
            return this;
        }

        public RtspResponse build() {
            return result;
        }
    }
}
