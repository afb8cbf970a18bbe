package com.meldavik.stargate.media.rtp;

/**
 * RTP payload types: the static assignments of RFC 3551, DYNAMIC for the range 96 to 127 that SDP
 * maps with an rtpmap, and UNDEFINED for every other number.
 */
public enum RtpPayloadType {
    PCMU(0),
    GSM(3),
    G723(4),
    DVI4_8000(5),
    DVI4_16000(6),
    LPC(7),
    PCMA(8),
    G722(9),
    /**
     * L16 stereo; L16_1 is the single-channel form.
     */
    L16_2(10),
    L16_1(11),
    QCELP(12),
    CN(13),
    MPA(14),
    G728(15),
    DVI4_11025(16),
    DVI4_22050(17),
    G729(18),
    CELB(25),
    JPEG(26),
    NV(28),
    H261(31),
    MPV(32),
    MP2T(33),
    H263(34),
    DYNAMIC(96),
    UNDEFINED(-1);

    private static final int DYNAMIC_LAST = 127;

    private final byte value;

    RtpPayloadType(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }

    /**
     * Maps a payload type number to its constant; 96 to 127 give DYNAMIC and unassigned numbers
     * give UNDEFINED. The name says ordinal, but the match is on the payload type number.
     */
    public static RtpPayloadType fromOrdinal(int payloadType) {
        if (payloadType >= DYNAMIC.value && payloadType <= DYNAMIC_LAST) {
            return DYNAMIC;
        }
        for (RtpPayloadType type : values()) {
            if (type != UNDEFINED && type.value == payloadType) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
