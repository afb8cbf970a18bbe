/*
 * Enumerates the five-bit H.264 NAL unit type codes, including the packetization types 24 to 29,
 * each with its numeric code and a flag that is true only for the IDR slice. fromOrdinal maps a
 * decoded code back to a constant and value() returns the code for encoding. NalUnitHeader uses
 * both directions, and H264MediaParser uses only the decoding one.
 */
package com.meldavik.stargate.media.h264;

public enum H264NalUnitType {

    Unspecified(0), 
    CodedSliceNonIdr(1), 
    CodedSlicePartitionA(2), 
    CodedSlicePartitionB(3), 
    CodedSlicePartitionC(4), 
    /**
     * The only constant built with true, so isIndependentlyPlayable is true only for IDR slices.
     */
    CodedSliceIdr(5, true), //intra coded slice 
    SupplementalEnhancementInfo(6), 
    SequenceParameterSet(7), 
    PictureParameterSet(8), 
    AccessUnitDelimiter(9), 
    EndOfSequence(10), 
    EndOfStream(11), 
    FillerData(12), 
    SequenceParameterSetExt(13), 
    Reserved_14(14), 
    Reserved_15(15), 
    Reserved_16(16), 
    Reserved_17(17), 
    Reserved_18(18), 
    CodedSliceAux(19), 
    Reserved_20(20), 
    Reserved_21(21), 
    Reserved_22(22), 
    Reserved_23(23), 
    STAP_A(24), 
    STAP_B(25), 
    MTAP_16(26), 
    MTAP_24(27), 
    FU_A(28), 
    FU_B(29);

    /**
     * Each code equals its constant's declaration position, so value() matches ordinal() for every
     * constant.
     */
    private final int type;
    private final boolean independentlyPlayable;

    H264NalUnitType(int type) {
        independentlyPlayable = false;
        this.type = type;
    }

    H264NalUnitType(int type, boolean independentlyPlayable) {
        this.independentlyPlayable = independentlyPlayable;
        this.type = type;
    }

    /**
     * Takes the numeric type code rather than the Java ordinal; for example, header byte 0x67
     * masked with 0x1F gives 7, which maps to SequenceParameterSet.
     */
    public static H264NalUnitType fromOrdinal(int ordinal) {
        switch (ordinal) {
            case 1:
                return CodedSliceNonIdr;
            case 2:
                return CodedSlicePartitionA;
            case 3:
                return CodedSlicePartitionB;
            case 4:
                return CodedSlicePartitionC;
            case 5:
                return CodedSliceIdr;
            case 6:
                return SupplementalEnhancementInfo;
            case 7:
                return SequenceParameterSet;
            case 8:
                return PictureParameterSet;
            case 9:
                return AccessUnitDelimiter;
            case 10:
                return EndOfSequence;
            case 11:
                return EndOfStream;
            case 12:
                return FillerData;
            case 13:
                return SequenceParameterSetExt;
            case 14:
                return Reserved_14;
            case 15:
                return Reserved_15;
            case 16:
                return Reserved_16;
            case 17:
                return Reserved_17;
            case 18:
                return Reserved_18;
            case 19:
                return CodedSliceAux;
            case 20:
                return Reserved_20;
            case 21:
                return Reserved_21;
            case 22:
                return Reserved_22;
            case 23:
                return Reserved_23;
            case 24:
                return STAP_A;
            case 25:
                return STAP_B;
            case 26:
                return MTAP_16;
            case 27:
                return MTAP_24;
            case 28:
                return FU_A;
            case 29:
                return FU_B;
            // Covers 0, the unlisted five-bit codes 30 and 31, and any negative or larger input.
            default:
                return Unspecified;
        }
    }

    public int value() {
        return this.type;
    }

    public boolean isIndependentlyPlayable() {
        return this.independentlyPlayable;
    }
}
