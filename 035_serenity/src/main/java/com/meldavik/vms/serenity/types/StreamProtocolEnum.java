/*
 * Stream transport protocols with their JSON strings. toString gives the string, fromString goes
 * the other way through EnumUtil, and protocolEquals compares a raw string against one constant.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum StreamProtocolEnum {

    RTSP_RTP("rtsp/rtp"),
    RTSP_RTP_WSS("rtsp/rtp/wss"),
    MJPEG_PULL("mjpeg-pull"),
    __INVALID("An unknown value");

    private final String streamProtocol;

    private StreamProtocolEnum(String streamProtocol) {
        this.streamProtocol = streamProtocol;
    }

    @JsonValue
    @Override
    public String toString() {
        return streamProtocol;
    }

    /**
     * Plain String.equals, so it is case-sensitive and returns false for null. For example,
     * "RTSP/RTP" does not match RTSP_RTP.
     */
    public boolean protocolEquals(String protocol) {
        return streamProtocol.equals(protocol);
    }

    public static Optional<StreamProtocolEnum> fromString(String protocol) {
        return EnumUtil.toEnum(StreamProtocolEnum.values(), protocol);
    }
}
