/*
 * Extracts H.264 stream parameters either from raw frame data using the four-byte start code 00 00
 * 00 01 or from a format-parameters string decoded by RtspUtils. Both constructors locate the
 * sequence and picture parameter sets, keep read-only views of them, and decode the SPS with the
 * mp4parser model. That fills the width, height, profile, level and frame rate exposed by the
 * getters. If no SPS is found, or reading it throws IOException (which is only logged), those
 * fields stay at zero.
 */
package com.meldavik.stargate.media.h264;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.util.KMPMatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses basic header data from h264 media
 */
public final class H264MediaParser {

  private static final int NAL_HEADER_MASK = 0x1F;
  /**
   * H.264 macroblocks are 16 by 16 pixels, so sizes counted in macroblocks are multiplied by this.
   */
  private static final int PIXELS_IN_MBS_UNITS = 16;

  private static final double DEFAULT_FRAMERATE = 30.0;

  private static final byte[] H264_NAL_START_CODE = { 0, 0, 0, 1 };
  /**
   * Built once and shared; indexOf returns the absolute index of the next start code at or after a
   * given position, or a negative value if there is none.
   */
  private static final KMPMatcher H264_NAL_MATCHER = new KMPMatcher(H264_NAL_START_CODE);
  private static final Logger LOG = LoggerFactory.getLogger(H264MediaParser.class);

  private int frameHeight;
  private int frameWidth;
  private ByteBuffer sps;
  private ByteBuffer pps;
  private int profileIdc;
  private int levelIdc;
  private double frameRate;
  
  public H264MediaParser(ByteBuffer frameData) {
    Preconditions.checkNotNull(frameData);
    
    parseSpsAndPpsFromFrameData(frameData);
  }
  
  public H264MediaParser(String formatParameters) {
    Preconditions.checkNotNull(formatParameters);
    
    parseSpsAndPpsFromFormatParameters(formatParameters);
  }
    
  private void parseSpsAndPpsFromFrameData(ByteBuffer frameData) {
    // Each pass leaves the buffer positioned on a start code; the loop ends when no further start
    // code exists or four bytes or fewer remain.
    while (seekToNextNal(frameData)) {
      // assumes 4 byte start code
      byte hdr = frameData.get(frameData.position() + H264_NAL_START_CODE.length);
      H264NalUnitType nalType = H264NalUnitType.fromOrdinal(hdr & 0x1F);
      LOG.debug("Got nal unit of type {} : {}", nalType, hdr);
      
      if (nalType.equals(H264NalUnitType.SequenceParameterSet)) {
        // Copied before the position moves, so the stored SPS runs from its start code up to the
        // next start code.
        this.sps = copyNalFromFrameData(frameData);
        // Skips the start code and the one-byte NAL header so the reader sees only the payload;
        // the next search continues from inside this NAL.
        frameData.position(frameData.position() + H264_NAL_START_CODE.length + 1);
        parseSpsData(frameData);
      } else if (nalType.equals(H264NalUnitType.PictureParameterSet)) {
        this.pps = copyNalFromFrameData(frameData);
        frameData.position(frameData.position() + H264_NAL_START_CODE.length + 1);
        parsePpsData(frameData);
      } else {
        frameData.get(); // step past the current start code so the next search finds the following NAL
      }
    }
  }

  private void parseSpsAndPpsFromFormatParameters(String formatParameters) {
    // The left element carries the SPS and the right the PPS; a missing one fails with
    // IllegalArgumentException below.
    Pair<Optional<ByteBuffer>, Optional<ByteBuffer>> spsPpsPair = RtspUtils.getSpsAndPpsFromH264Fmtp(formatParameters);

    ByteBuffer spsData = spsPpsPair.getLeft().orNull();
    Preconditions.checkArgument(spsData != null, "Missing Sequence Parameter Set (SPS).");
    // The view is taken before get() advances the buffer, so the stored SPS keeps its leading NAL
    // header byte.
    this.sps = spsData.asReadOnlyBuffer();
    spsData.get(); // increment past nal unit
    parseSpsData(spsData);

    ByteBuffer ppsData = spsPpsPair.getRight().orNull();
    Preconditions.checkArgument(ppsData != null, "Missing Picture Parameter Set (PPS).");
    this.pps = ppsData.asReadOnlyBuffer();
    ppsData.get(); // increment past nal unit
    parsePpsData(ppsData);
  }
  
  private void parseSpsData(ByteBuffer spsWithoutNalUnit) {
    // now we have an SPS NAL unit
    try {
      // Reads through array(), so the buffer must be array-backed and writable; a direct or
      // read-only buffer makes array() throw.
      SeqParameterSet params = SeqParameterSet.read(new ByteArrayInputStream(spsWithoutNalUnit.array(), spsWithoutNalUnit.position(), spsWithoutNalUnit.remaining()));
      // Height doubles when frame_mbs_only_flag is false; for example, 67 gives (2-1)*68*16 =
      // 1088, and 1919 for pic_width_in_mbs_minus1 is not needed, since 119 gives 120*16 = 1920
      // for the width. No cropping is applied, so a 1080-line stream reports 1088.
      this.frameHeight = (2 - (params.frame_mbs_only_flag ? 1 : 0)) * (params.pic_height_in_map_units_minus1 + 1) * PIXELS_IN_MBS_UNITS;
      this.frameWidth = (params.pic_width_in_mbs_minus1 + 1) * PIXELS_IN_MBS_UNITS;

      this.profileIdc = params.profile_idc;
      this.levelIdc = params.level_idc;
      LOG.debug("SPS Parameters: {}", params);
      // For example, time_scale 60000 and num_units_in_tick 1001 give about 59.94, halved to
      // 29.97.
      if (params.vuiParams != null && params.vuiParams.timing_info_present_flag) {
        // Timing info gives the field rate, so divide by 2 for the frame rate
        this.frameRate = ((double) params.vuiParams.time_scale / (double) params.vuiParams.num_units_in_tick) / 2.0;
        LOG.info("Timing info gives frame rate: {}", this.frameRate);
      } else {
        LOG.info("Timing info not present, guessing 30?");
        this.frameRate = DEFAULT_FRAMERATE;
      }
    } catch (IOException e) {
      LOG.warn("Caught exception while reading SPS", e);
    }
  }

  private void parsePpsData(ByteBuffer ppsWithoutNalUnit) {
    try {
      // The PPS is decoded only for the debug log; no fields are set from it.
      PictureParameterSet params = PictureParameterSet.read(new ByteArrayInputStream(ppsWithoutNalUnit.array(), ppsWithoutNalUnit.position(), ppsWithoutNalUnit.remaining()));
      LOG.debug("PPS Parameters: {}", params);
    } catch (IOException e) {
      LOG.warn("Caught exception while reading PPS", e);
    }
  }
  
  /**
   * Expects data positioned on a start code and returns a read-only view from there up to the
   * following start code, or up to the limit for the last NAL. data's own position is not moved;
   * for example, with position 10 and the next start code at 40, the view holds 30 bytes.
   */
  private ByteBuffer copyNalFromFrameData(ByteBuffer data) {
    int end;
    if (data.remaining() > H264_NAL_START_CODE.length) {
      end = H264_NAL_MATCHER.indexOf(data, data.position() + H264_NAL_START_CODE.length);
      if (end < 0) {
        // last NAL in the frame runs to the end of the data
        end = data.position() + data.remaining();
      }
    } else {
      end = data.position() + data.remaining();
    }

    ByteBuffer slice = data.slice();
    // slice indices are relative to the current position
    slice.limit(end - data.position());
    return slice.asReadOnlyBuffer();
  }

  /**
   * Moves the position to the absolute index of the next start code and returns true; otherwise it
   * leaves the position unchanged and returns false.
   */
  private boolean seekToNextNal(ByteBuffer frameData) {
    if (frameData.remaining() > H264_NAL_START_CODE.length) {
      int next = H264_NAL_MATCHER.indexOf(frameData, frameData.position());

      if (next < 0) {
        return false;
      } else {
        frameData.position(next);
        return true;
      }
    }

    return false;
  }
  
  public int getFrameHeight() {
    return frameHeight;
  }
  
  public int getFrameWidth() {
    return frameWidth;
  }

  public Optional<ByteBuffer> getSps() {
    // duplicate() gives each caller an independent position and limit over the same read-only
    // bytes, so reading it does not disturb the stored view.
    return this.sps == null ? Optional.<ByteBuffer>absent() : Optional.<ByteBuffer>of(sps.duplicate());
  }
  
  public Optional<ByteBuffer> getPps() {
    return this.pps == null ? Optional.<ByteBuffer>absent() : Optional.<ByteBuffer>of(pps.duplicate());
  }
  
  public int getProfileIdc() {
    return profileIdc;
  }
  
  public int getLevelIdc() {
    return levelIdc;
  }

  public double getFrameRate() {
    return this.frameRate;
  }
}
