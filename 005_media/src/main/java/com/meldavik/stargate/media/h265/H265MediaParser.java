package com.meldavik.stargate.media.h265;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the H.265 parameter sets (VPS, SPS and PPS) of a stream: from the SDP fmtp string when one
 * is given (sprop-vps, sprop-sps, sprop-pps, base64), and otherwise from an Annex B frame, where
 * each NAL unit follows a 00 00 01 or 00 00 00 01 start code. Each parameter set is returned as its
 * NAL unit (two-byte header and payload) without the start code; a set not found is empty.
 */
public final class H265MediaParser {

    private static final Logger LOG = LoggerFactory.getLogger(H265MediaParser.class);

    private static final int NAL_TYPE_VPS = 32;
    private static final int NAL_TYPE_SPS = 33;
    private static final int NAL_TYPE_PPS = 34;

    private ByteBuffer vps;
    private ByteBuffer sps;
    private ByteBuffer pps;

    /**
     * @param formatParameters the SDP fmtp string, if known; parameter sets it lacks are looked for
     *        in the frame
     * @param frameData an Annex B frame (its position is not changed)
     */
    public H265MediaParser(Optional<String> formatParameters, ByteBuffer frameData) {
        formatParameters.ifPresent(this::parseFormatParameters);
        if (frameData != null && (vps == null || sps == null || pps == null)) {
            parseFrameData(frameData.duplicate());
        }
    }

    public Optional<ByteBuffer> getVps() {
        return Optional.ofNullable(vps).map(ByteBuffer::asReadOnlyBuffer);
    }

    public Optional<ByteBuffer> getSps() {
        return Optional.ofNullable(sps).map(ByteBuffer::asReadOnlyBuffer);
    }

    public Optional<ByteBuffer> getPps() {
        return Optional.ofNullable(pps).map(ByteBuffer::asReadOnlyBuffer);
    }

    private void parseFormatParameters(String formatParameters) {
        for (String param : formatParameters.split(";")) {
            int eq = param.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = param.substring(0, eq).trim();
            String value = param.substring(eq + 1).trim();
            try {
                if (name.equalsIgnoreCase("sprop-vps")) {
                    vps = ByteBuffer.wrap(Base64.getDecoder().decode(value));
                } else if (name.equalsIgnoreCase("sprop-sps")) {
                    sps = ByteBuffer.wrap(Base64.getDecoder().decode(value));
                } else if (name.equalsIgnoreCase("sprop-pps")) {
                    pps = ByteBuffer.wrap(Base64.getDecoder().decode(value));
                }
            } catch (IllegalArgumentException ex) {
                LOG.warn("Bad base64 in fmtp parameter {}", name);
            }
        }
    }

    private void parseFrameData(ByteBuffer data) {
        int start = nextNalStart(data, data.position());
        while (start >= 0) {
            int next = nextStartCode(data, start);
            int end = next < 0 ? data.limit() : trimTrailingZero(data, start, next);
            if (end - start >= 2) {
                int type = (data.get(start) >> 1) & 0x3F;
                ByteBuffer nal = copy(data, start, end);
                if (type == NAL_TYPE_VPS && vps == null) {
                    vps = nal;
                } else if (type == NAL_TYPE_SPS && sps == null) {
                    sps = nal;
                } else if (type == NAL_TYPE_PPS && pps == null) {
                    pps = nal;
                }
            }
            start = next < 0 ? -1 : nextNalStart(data, next);
        }
    }

    /**
     * The index of the first byte after the next 00 00 01 at or after from, or -1.
     */
    private static int nextNalStart(ByteBuffer data, int from) {
        int code = nextStartCode(data, from);
        return code < 0 ? -1 : code + 3;
    }

    /**
     * The index of the next 00 00 01 at or after from, or -1.
     */
    private static int nextStartCode(ByteBuffer data, int from) {
        for (int i = from; i + 2 < data.limit(); i++) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A four-byte start code leaves a zero byte before the next 00 00 01; it is not part of the NAL.
     */
    private static int trimTrailingZero(ByteBuffer data, int start, int nextCode) {
        return (nextCode > start && data.get(nextCode - 1) == 0) ? nextCode - 1 : nextCode;
    }

    private static ByteBuffer copy(ByteBuffer data, int start, int end) {
        byte[] bytes = new byte[end - start];
        for (int i = start; i < end; i++) {
            bytes[i - start] = data.get(i);
        }
        return ByteBuffer.wrap(bytes);
    }
}
