package com.meldavik.stargate.media.mpeg4;

import com.google.common.base.Preconditions;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitReaderBuffer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses basic header data from MPEG-4 Part 2 video: the frame size and frame rate carried by the
 * Video Object Layer (VOL) header (ISO/IEC 14496-2, 6.2.3). Without a VOL the width and height
 * stay 0.
 */
public final class Mpeg4MediaParser {

    public static final byte[] MPEG4_NAL_START_CODE = { 0, 0, 1 };

    private static final Logger LOG = LoggerFactory.getLogger(Mpeg4MediaParser.class);

    /**
     * VOL start codes run from 00 00 01 20 to 00 00 01 2F.
     */
    private static final int VOL_START_CODE_MIN = 0x20;
    private static final int VOL_START_CODE_MAX = 0x2F;
    private static final int EXTENDED_PAR = 0xF;
    private static final int SHAPE_RECTANGULAR = 0;
    private static final int SHAPE_GRAYSCALE = 3;
    private static final double DEFAULT_FRAMERATE = 30.0;

    private int frameWidth;
    private int frameHeight;
    private double frameRate;

    /**
     * Scans the frame for a VOL header. The buffer's position is not moved.
     */
    public Mpeg4MediaParser(ByteBuffer frameData) {
        Preconditions.checkNotNull(frameData);

        int vol = findVolStartCode(frameData);
        if (vol < 0) {
            LOG.debug("No Video Object Layer in frame");
            return;
        }
        ByteBuffer volData = frameData.duplicate();
        volData.position(vol + MPEG4_NAL_START_CODE.length + 1);
        try {
            parseVol(new BitReaderBuffer(volData.slice()));
        } catch (IndexOutOfBoundsException e) {
            LOG.warn("Video Object Layer header is truncated", e);
        }
    }

    private static int findVolStartCode(ByteBuffer data) {
        for (int i = data.position(); i + 3 < data.limit(); i++) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                int code = data.get(i + 3) & 0xFF;
                if (code >= VOL_START_CODE_MIN && code <= VOL_START_CODE_MAX) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void parseVol(BitReaderBuffer bits) {
        bits.readBits(1); // random_accessible_vol
        bits.readBits(8); // video_object_type_indication
        int verid = 1;
        if (bits.readBool()) { // is_object_layer_identifier
            verid = bits.readBits(4);
            bits.readBits(3); // video_object_layer_priority
        }
        if (bits.readBits(4) == EXTENDED_PAR) { // aspect_ratio_info
            bits.readBits(8); // par_width
            bits.readBits(8); // par_height
        }
        if (bits.readBool()) { // vol_control_parameters
            bits.readBits(2); // chroma_format
            bits.readBits(1); // low_delay
            if (bits.readBool()) { // vbv_parameters
                bits.readBits(15); // first_half_bit_rate
                bits.readBits(1);
                bits.readBits(15); // latter_half_bit_rate
                bits.readBits(1);
                bits.readBits(15); // first_half_vbv_buffer_size
                bits.readBits(1);
                bits.readBits(3); // latter_half_vbv_buffer_size
                bits.readBits(11); // first_half_vbv_occupancy
                bits.readBits(1);
                bits.readBits(15); // latter_half_vbv_occupancy
                bits.readBits(1);
            }
        }
        int shape = bits.readBits(2);
        if (shape == SHAPE_GRAYSCALE && verid != 1) {
            bits.readBits(4); // video_object_layer_shape_extension
        }
        bits.readBits(1); // marker
        int timeIncrementResolution = bits.readBits(16);
        bits.readBits(1); // marker
        frameRate = DEFAULT_FRAMERATE;
        if (bits.readBool()) { // fixed_vop_rate
            // the increment takes as many bits as it needs to count up to the resolution, at least 1
            int incrementBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(timeIncrementResolution - 1));
            int fixedIncrement = bits.readBits(incrementBits);
            if (fixedIncrement > 0) {
                frameRate = (double) timeIncrementResolution / fixedIncrement;
            }
        }
        if (shape == SHAPE_RECTANGULAR) {
            bits.readBits(1); // marker
            frameWidth = bits.readBits(13);
            bits.readBits(1); // marker
            frameHeight = bits.readBits(13);
        }
        LOG.debug("VOL: {}x{} at {} fps", frameWidth, frameHeight, frameRate);
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
