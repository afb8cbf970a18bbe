/*
 * Splits an H.264 NAL header byte into the forbidden-zero bit (bit 7), the two-bit nal_ref_idc
 * (bits 6 and 5) and the five-bit type, and encode() packs them back into one byte. Builder starts
 * from a zero byte or a decoded copy of an existing header and sets that copy's fields directly.
 */
package com.meldavik.stargate.media.h264;

public class NalUnitHeader {

    private static final int NAL_TYPE_MASK = 0x1F; // 5 bits
    private static final int NAL_REF_IDC_SHIFT = 5;
    private static final int NAL_REF_IDC_MASK = 0x1 << 5 | 0x1 << 6; // 2 bits
    private static final int ZERO_BIT_FLAG = 0x1 << 7; // 1 bit

    private byte nalRefIdc;
    private boolean forbiddenZeroBit;
    private H264NalUnitType nalUnitType;

    public NalUnitHeader(byte hdr) {
        forbiddenZeroBit = (hdr & ZERO_BIT_FLAG) != 0;
        // For example, 0x65 masked with 0x60 gives 0x60, which shifts down to 3, and its type bits
        // give 5, which is CodedSliceIdr.
        nalRefIdc = (byte)((hdr & NAL_REF_IDC_MASK) >> NAL_REF_IDC_SHIFT);
        nalUnitType = H264NalUnitType.fromOrdinal(hdr & NAL_TYPE_MASK);
    }

    public boolean forbiddenZeroBit() {
        return this.forbiddenZeroBit;
    }

    public byte nalRefIdc() {
        return this.nalRefIdc;
    }

    public H264NalUnitType nalUnitType() {
        return this.nalUnitType;
    }

    public byte encode() {
        byte result = (byte) (forbiddenZeroBit ? ZERO_BIT_FLAG : 0);
        // Expects nalRefIdc in 0 to 3, since it is shifted without masking and larger values would
        // reach bit 7.
        result |= nalRefIdc << NAL_REF_IDC_SHIFT;
        result |= nalUnitType.value();
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NalUnitHeader hdr) {
        return new Builder(hdr);
    }

    public static final class Builder {
        NalUnitHeader hdr;

        private Builder() {
            hdr = new NalUnitHeader((byte) 0);
        }

        private Builder(NalUnitHeader hdr) {
            // Copies by encoding and decoding, so setters never change the header passed in.
            this.hdr = new NalUnitHeader(hdr.encode());
        }

        public Builder nalRefIdc(byte val) {
            hdr.nalRefIdc = val;
            return this;
        }

        public Builder nalUnitType(H264NalUnitType type) {
            hdr.nalUnitType = type;
            return this;
        }

        /**
         * Returns the builder's single instance each time, so setter calls after build() also
         * change headers already returned.
         */
        public NalUnitHeader build() {
            return hdr;
        }
    }
}
