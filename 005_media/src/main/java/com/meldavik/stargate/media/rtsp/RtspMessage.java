package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

/**
 * Headers and body shared by RTSP requests and responses. Header names match case-insensitively.
 * Setting a body also sets Content-Length, so the headers always describe the body.
 */
public class RtspMessage {
    private static final String CSEQ = "CSeq";
    private static final String SESSION = "Session";
    private static final String TRANSPORT = "Transport";
    private static final String PUBLIC = "Public";
    private static final String CONTENT_BASE = "Content-Base";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String RANGE = "Range";
    private static final String SCALE = "Scale";
    private static final String ACCEPT = "Accept";

    private HttpVersion version = RtspVersions.RTSP_1_0;
    private final HttpHeaders headers = new DefaultHttpHeaders();
    private ByteBuf content = Unpooled.EMPTY_BUFFER;
    /**
     * How decoding the message from the wire went; a message built here counts as decoded.
     */
    private DecoderResult decoderResult = DecoderResult.SUCCESS;

    protected RtspMessage() {
    }

    /**
     * Copies the version, every header and the body bytes, so the copy shares nothing with the
     * original.
     */
    protected RtspMessage(RtspMessage other) {
        Preconditions.checkNotNull(other);
        this.version = other.version;
        this.headers.set(other.headers);
        this.content = Unpooled.copiedBuffer(other.content);
        this.decoderResult = other.decoderResult;
    }

    public HttpVersion version() {
        return version;
    }

    public void setVersion(HttpVersion version) {
        this.version = Preconditions.checkNotNull(version);
    }

    public DecoderResult decoderResult() {
        return decoderResult;
    }

    public void setDecoderResult(DecoderResult decoderResult) {
        this.decoderResult = Preconditions.checkNotNull(decoderResult);
    }

    public HttpHeaders headers() {
        return headers;
    }

    /**
     * Replaces every header with the given ones.
     */
    public void setHeaders(HttpHeaders headers) {
        this.headers.set(headers);
    }

    /**
     * Replaces any value the header already has.
     */
    public void setHeader(CharSequence name, Object value) {
        headers.set(name, value);
    }

    /**
     * Appends a value, so a header can hold several.
     */
    public void addHeader(CharSequence name, Object value) {
        headers.add(name, value);
    }

    public boolean containsHeader(CharSequence name) {
        return headers.contains(name);
    }

    /**
     * The first value of the header.
     */
    public Optional<String> getHeader(CharSequence name) {
        return Optional.ofNullable(headers.get(name));
    }

    public List<String> getHeaderValues(CharSequence name) {
        return headers.getAll(name);
    }

    public Optional<String> getCSeq() {
        return getHeader(CSEQ);
    }

    public void setCSeq(String cseq) {
        setHeader(CSEQ, cseq);
    }

    /**
     * The Session header parsed; throws IllegalArgumentException when the header is malformed.
     */
    public Optional<Session> getSession() {
        return getHeader(SESSION).map(Session::fromString);
    }

    public void setSession(String session) {
        setHeader(SESSION, session);
    }

    public Optional<String> getTransport() {
        return getHeader(TRANSPORT);
    }

    public void setTransport(String transport) {
        setHeader(TRANSPORT, transport);
    }

    public Optional<String> getPublic() {
        return getHeader(PUBLIC);
    }

    public void setPublic(String methods) {
        setHeader(PUBLIC, methods);
    }

    public Optional<String> getContentBase() {
        return getHeader(CONTENT_BASE);
    }

    public void setContentBase(String contentBase) {
        setHeader(CONTENT_BASE, contentBase);
    }

    public Optional<String> getRange() {
        return getHeader(RANGE);
    }

    /**
     * The Range header parsed; throws IllegalArgumentException when the header is malformed.
     */
    public Optional<Range> getRangeAsInst() {
        return getRange().map(Range::fromString);
    }

    public void setRange(Range range) {
        setHeader(RANGE, range.toString());
    }

    /**
     * Throws NumberFormatException when the Scale header is not a number.
     */
    public Optional<Double> getScale() {
        return getHeader(SCALE).map(scale -> Double.valueOf(scale.trim()));
    }

    public void setScale(double scale) {
        setHeader(SCALE, scale);
    }

    public void setAccept(String accept) {
        setHeader(ACCEPT, accept);
    }

    /**
     * A view of the body; reading it leaves the message's own body in place.
     */
    public ByteBuf getContent() {
        return content.duplicate();
    }

    public void setContent(byte[] bytes) {
        setContent(Unpooled.wrappedBuffer(bytes));
    }

    public void setContent(String text) {
        setContent(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The body is the description's text; Content-Type is left to the caller.
     */
    public void setContent(SessionDescription sdp) {
        setContent(sdp.toString());
    }

    /**
     * Takes the readable bytes of the buffer as the body. An empty body drops Content-Length.
     */
    public void setContent(ByteBuf buf) {
        this.content = Unpooled.copiedBuffer(buf);
        if (content.isReadable()) {
            headers.set(CONTENT_LENGTH, content.readableBytes());
        } else {
            headers.remove(CONTENT_LENGTH);
        }
    }

    public String getContentAsString() {
        return content.toString(StandardCharsets.UTF_8);
    }

    public SessionDescription getContentAsSdp() throws SdpParseException {
        return SdpFactory.getInstance().createSessionDescription(getContentAsString());
    }

    /**
     * The header lines, an empty line and the body, as they follow the first line of a message on
     * the wire.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> header : headers) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        sb.append(getContentAsString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RtspMessage)) {
            return false;
        }
        RtspMessage other = (RtspMessage) obj;
        return version.equals(other.version)
                && headerList().equals(other.headerList())
                && ByteBufUtil.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, headerList(), ByteBufUtil.hashCode(content));
    }

    /**
     * The headers as plain name and value pairs in order, which compare by content.
     */
    private List<Map.Entry<String, String>> headerList() {
        return headers.entries().stream()
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }
}
