package com.meldavik.stargate.media.rtsp.netty;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.RtspMessage;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Splits an RTSP connection's bytes into what it carries: requests ({@link RtspRequest}),
 * responses ({@link RtspResponse}) and interleaved binary data (RFC 2326 10.12: '$', the channel
 * byte, a two-byte length, the data), which comes out as a {@link WrappedBuffer} whose channel is
 * the interleaved channel. A message whose start line or URI cannot be read comes out with a
 * failed decoder result.
 */
class RtspObjectDecoder extends ByteToMessageDecoder {
    private static final byte DOLLAR = '$';
    private static final int INTERLEAVED_HEADER_BYTES = 4;
    private static final int MAX_HEADER_BYTES = 64 * 1024;
    private static final String RTSP_PREFIX = "RTSP/";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (in.isReadable()) {
            Object decoded = in.getByte(in.readerIndex()) == DOLLAR ? decodeInterleaved(in) : decodeMessage(in);
            if (decoded == null) {
                return;
            }
            out.add(decoded);
        }
    }

    private WrappedBuffer decodeInterleaved(ByteBuf in) {
        if (in.readableBytes() < INTERLEAVED_HEADER_BYTES) {
            return null;
        }
        int channel = in.getUnsignedByte(in.readerIndex() + 1);
        int length = in.getUnsignedShort(in.readerIndex() + 2);
        if (in.readableBytes() < INTERLEAVED_HEADER_BYTES + length) {
            return null;
        }
        in.skipBytes(INTERLEAVED_HEADER_BYTES);
        WrappedBuffer buf = WrappedBuffer.wrap(in.readBytes(length));
        buf.setChannel((byte) channel);
        return buf;
    }

    private RtspMessage decodeMessage(ByteBuf in) {
        int headerEnd = endOfHeaders(in);
        if (headerEnd < 0) {
            if (in.readableBytes() > MAX_HEADER_BYTES) {
                in.skipBytes(in.readableBytes());
                throw new TooLongFrameException("RTSP headers longer than " + MAX_HEADER_BYTES + " bytes");
            }
            return null;
        }
        String head = in.toString(in.readerIndex(), headerEnd - in.readerIndex(), StandardCharsets.UTF_8);
        String[] lines = head.split("\r?\n");
        int contentLength = 0;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && "Content-Length".equalsIgnoreCase(lines[i].substring(0, colon).trim())) {
                contentLength = Integer.parseInt(lines[i].substring(colon + 1).trim());
            }
        }
        if (in.readableBytes() < headerEnd - in.readerIndex() + contentLength) {
            return null;
        }
        in.readerIndex(headerEnd);
        ByteBuf content = in.readBytes(contentLength);

        RtspMessage message = startLine(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                message.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        if (content.isReadable()) {
            message.setContent(content);
        }
        content.release();
        return message;
    }

    private static RtspMessage startLine(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts[0].startsWith(RTSP_PREFIX)) {
            RtspResponse response = RtspResponse.builder(parts.length > 1 && parts[1].matches("\\d{3}")
                    ? new HttpResponseStatus(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "")
                    : HttpResponseStatus.OK).build();
            response.setVersion(HttpVersion.valueOf(parts[0]));
            if (parts.length < 2 || !parts[1].matches("\\d{3}")) {
                response.setDecoderResult(DecoderResult.failure(new IllegalArgumentException("Bad status line: " + line)));
            }
            return response;
        }
        try {
            if (parts.length < 3) {
                throw new IllegalArgumentException("Bad request line: " + line);
            }
            RtspRequest request = new RtspRequest(RtspMethods.valueOf(parts[0]), URI.create(parts[1]));
            request.setVersion(HttpVersion.valueOf(parts[2]));
            return request;
        } catch (IllegalArgumentException e) {
            RtspRequest request = new RtspRequest(RtspMethods.OPTIONS, URI.create("*"));
            request.setDecoderResult(DecoderResult.failure(e));
            return request;
        }
    }

    /**
     * The index just past the blank line that ends the headers, or -1 when it has not arrived.
     */
    private static int endOfHeaders(ByteBuf in) {
        int end = in.writerIndex();
        for (int i = in.readerIndex(); i < end; i++) {
            if (in.getByte(i) == '\n') {
                if (i + 1 < end && in.getByte(i + 1) == '\n') {
                    return i + 2;
                }
                if (i + 2 < end && in.getByte(i + 1) == '\r' && in.getByte(i + 2) == '\n') {
                    return i + 3;
                }
            }
        }
        return -1;
    }
}
