/*
 * Holds one SDP rtpmap entry: the payload type, encoding name, clock rate and optional channel
 * parameter. It can be parsed from attribute text or filled with defaults for a few static payload
 * types. toString writes the same "pt name/rate[/params]" form that decode reads.
 */
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.rtp.RtpPayloadType;

public class SdpRtpMap {

    private static final int L16_DEFAULT_CLOCK_RATE = 44100;
    private static final int DEFAULT_AUDIO_CLOCK = 8000;
    private final byte payloadType;
  private final String subtype;
  private final int clockRate;
  private final String formatParameters;

  public SdpRtpMap(byte payloadType, String subtype, int clockRate, String formatParameters) {
    this.payloadType = payloadType;
    this.subtype = subtype;
    this.clockRate = clockRate;
    this.formatParameters = formatParameters;
  }

    /**
     * "96 H264/90000" gives payload 96, subtype H264, clock 90000 and params "". "97 L16/44100/2"
     * sets params to "2". Byte.parseByte rejects payload numbers above 127, and a missing space or
     * "/" fails the checks with IllegalArgumentException.
     */
    public static SdpRtpMap decode(String rtpMap) throws IllegalArgumentException {
        final String[] parts = rtpMap.split(" ");
        Preconditions.checkArgument(parts.length > 1, "Invalid format for an rtpmap attribute");
        final String[] parts2 = parts[1].split("/");
        Preconditions.checkArgument(parts2.length > 1, "Invalid format for an rtpmap attribute");

    return new SdpRtpMap(
        Byte.parseByte(parts[0]), parts2[0], Integer.parseInt(parts2[1]),
                parts2.length > 2 ? parts2[2] : "");
    }

    public static SdpRtpMap fromPayloadType(RtpPayloadType payloadType) {
        Preconditions.checkNotNull(payloadType);

        switch (payloadType) {
        case L16_1:
            return new SdpRtpMap(payloadType.value(), "L16", L16_DEFAULT_CLOCK_RATE, "1");
        case L16_2:
            return new SdpRtpMap(payloadType.value(), "L16", L16_DEFAULT_CLOCK_RATE, "2");
        case PCMA:
            return new SdpRtpMap(payloadType.value(), "PCMA", DEFAULT_AUDIO_CLOCK, "1");
        case PCMU:
            return new SdpRtpMap(payloadType.value(), "PCMU", DEFAULT_AUDIO_CLOCK, "1");
        // Types with no default here get subtype "unknown" and a clock rate of -1.
        default:
            return new SdpRtpMap(payloadType.value(), "unknown", -1, "");
        }
    }

    public RtpPayloadType getPayloadType() {
        return RtpPayloadType.fromOrdinal(payloadType);
    }

    public byte getPayloadTypeByte() {
        return payloadType;
    }

  public String getSubtype() {
    return subtype;
  }

  public int getClockRate() {
    return clockRate;
  }

  public String getFormatParameters() {
    return formatParameters;
  }

  @Override
  public String toString() {
    // Empty parameters drop the third field, so decode(x).toString() gives back the same text for
    // well-formed input.
    return formatParameters.isEmpty() ?
        String.format("%d %s/%d", payloadType, subtype, clockRate) :
        String.format("%d %s/%d/%s", payloadType, subtype, clockRate, formatParameters);
  }

}
