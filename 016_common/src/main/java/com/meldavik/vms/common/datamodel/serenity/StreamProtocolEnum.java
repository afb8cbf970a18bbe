/*
 * Maps each supported stream protocol to its wire string; Jackson writes that string through
 * toString, and fromString reads it back.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum StreamProtocolEnum {

    RTSP_RTP("rtsp/rtp"),
    MJPEG_PULL("mjpeg-pull");

    private final String streamProtocol;

    StreamProtocolEnum(String streamProtocol) {
        this.streamProtocol = streamProtocol;
    }

    @JsonValue
    @Override
    public String toString() {
        return streamProtocol;
    }

    /**
     * This overloads equals rather than overriding it: RTSP_RTP.equals("rtsp/rtp") is true, while
     * an argument typed as Object still uses identity.
     */
    public boolean equals(String other) {
        return streamProtocol.equals(other);
    }

    public static Optional<StreamProtocolEnum> fromString(String protocol) {
        // Converts the java.util.Optional returned by EnumUtil into a Guava Optional.
        return Optional.fromJavaUtil(EnumUtil.toEnum(StreamProtocolEnum.values(), protocol));
    }
}
