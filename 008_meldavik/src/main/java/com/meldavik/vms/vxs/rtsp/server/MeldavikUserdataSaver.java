/*
 * Copies one SEI NAL unit seen in an H.264 pipeline into a later buffer of another pipeline.
 * getSaver's transform stores the first SEI found in shared state. getRestorer's transform injects
 * it once into the next buffer if it carries the "PLCO" marker: as an AVCC or Annex B NAL for
 * H.264, or as a user-data segment for MPEG-4. All other buffers pass through unchanged. Saver and
 * restorer share state only through the instance, so both must come from the same object.
 */
package com.meldavik.vms.vxs.rtsp.server;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264ByteStreamSlicer;
import com.meldavik.stargate.media.h264.H264ByteStreamSlicer.H264ByteStreamFormat;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.KMPMatcher;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeldavikUserdataSaver {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikUserdataSaver.class);
    private static final KMPMatcher PLCO_MATCHER = new KMPMatcher(new byte[]{'P', 'L', 'C', 'O'});
    private static final KMPMatcher MPEG4_START_CODE_MATCHER = new KMPMatcher(new byte[]{0, 0, 1});
    /**
     * 00 00 01 B2 is the MPEG-4 Visual user_data start code, and 00 00 01 B6 below is the VOP
     * start code.
     */
    private static final byte[] MPEG4_USERDATA_START_CODE = {0, 0, 1, (byte)0b10110010};
    private static final KMPMatcher MPEG4_USERDATA_START_CODE_MATCHER = new KMPMatcher(MPEG4_USERDATA_START_CODE);
    private static final KMPMatcher MPEG4_VOP_START_CODE_MATCHER =
        new KMPMatcher(new byte[]{0, 0, 1, (byte)0b10110110});


    /**
     * Written by Saver and read by Restorer through an atomic reference. Only the first SEI is
     * kept.
     */
    private AtomicReference<ByteBuf> saved = new AtomicReference<>();
    private boolean sent = false;

    private class NoOp extends AbstractTransform {
        public boolean writeBuffer(WrappedBuffer buf) {
            return pushBuffer(buf);
        }
    }

    private class Saver extends AbstractTransform {
        public boolean writeBuffer(WrappedBuffer buf) {
            if (saved.get() == null) {
                // A slice shares the bytes but has its own indices, so extraction does not move
                // the reader index of the buffer pushed onward.
                ByteBuf raw = buf.getBufferForRead().slice();
                H264ByteStreamSlicer.extractNal(raw, H264NalUnitType.SupplementalEnhancementInfo)
                    .ifPresent(nal -> {
                        saved.set(nal);
                        LOG.info("Saved SEI {}", buf.getTimeReferenceOpt().orElse(null));
                    });
            }
            return pushBuffer(buf);
        }
    }

    private class Restorer extends AbstractTransform {
        private MediaType mediaType;

        Restorer(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        public boolean writeBuffer(WrappedBuffer buf) {
            // The SEI is injected at most once, into the first buffer after one has been saved. A
            // non-Meldavik SEI still sets sent, so nothing is ever injected for it.
            if (!sent) {
                ByteBuf sei = saved.get();
                if (sei != null) {
                    sent = true;
                    if (isMeldavikSei(sei)) {
                        ByteBuf output;
                        // raw starts at index 0, which the rebuild methods rely on when they
                        // reposition or consume it.
                        ByteBuf raw = buf.getBufferForRead().slice();
                        if (mediaType.is(MediaTypes.H264)) {
                            // Format detection works on a further slice so raw keeps its indices
                            // for the rebuild.
                            if (H264ByteStreamSlicer.detectFormat(raw.slice())
                                == H264ByteStreamFormat.ANNEXB) {
                                output = rebuildAnnexBWithSei(raw, sei);
                            } else {
                                output = rebuildAVCCWithSei(raw, sei);
                            }
                        } else {
                            // Any restorer media type other than H.264 must be MPEG-4, or this
                            // fails once a marked SEI is ready.
                            Preconditions.checkState(mediaType.is(MediaTypes.MPEG4));
                            output = rebuildMpeg4WithUserdata(raw, sei);
                        }
                        WrappedBuffer outputWrapped = WrappedBuffer.wrap(output);
                        // The rebuilt buffer takes over the original buffer's metadata, such as
                        // its time reference.
                        outputWrapped.copyMetadata(buf);
                        LOG.info("Restored SEI {}", buf.getTimeReferenceOpt().orElse(null));
                        return pushBuffer(outputWrapped);
                    }
                }
            }
            return pushBuffer(buf);
        }

    }

    /**
     * Non-H.264 sources get a pass-through, so nothing is saved and the restorer never injects.
     */
    public Transform getSaver(MediaType mediaType) {
        if (mediaType.is(MediaTypes.H264)) {
            return new Saver();
        } else {
            return new NoOp();
        }
    }

    public boolean isMeldavikSei(ByteBuf nal) {
        return PLCO_MATCHER.indexOf(nal, 0) >= 0;
    }

    /**
     * Only the bytes from the PLCO marker to the end of the SEI are kept, behind a fresh user-data
     * start code. Existing user data, from its start code up to the next start code, is replaced;
     * otherwise the new segment goes just before the first VOP. For example, [VOL][00 00 01 B2
     * old][00 00 01 B6 ...] becomes [VOL][00 00 01 B2 PLCO...][00 00 01 B6 ...].
     */
    public ByteBuf rebuildMpeg4WithUserdata(ByteBuf mpeg4Frame, ByteBuf sei) {
        int idx = PLCO_MATCHER.indexOf(sei.slice(), 0);
        int userDataStart = MPEG4_USERDATA_START_CODE_MATCHER.indexOf(mpeg4Frame.slice(), 0);
        int userDataEnd;
        if (userDataStart < 0) {
            // No existing user data: insert it just before the first VOP.
            userDataStart = MPEG4_VOP_START_CODE_MATCHER.indexOf(mpeg4Frame.slice(), 0);
            userDataEnd = userDataStart;
        } else {
            // Searching from one byte later stops the match landing on the user data's own start
            // code.
            userDataEnd = MPEG4_START_CODE_MATCHER.indexOf(mpeg4Frame.slice(), userDataStart + 1);
        }
        ByteBuf output = Unpooled.buffer(mpeg4Frame.readableBytes() + 3 + sei.readableBytes());
        // Copies the bytes before the insertion point and advances the frame's reader index.
        // Setting it to userDataEnd below then skips any old user data.
        output.writeBytes(mpeg4Frame, userDataStart);
        output.writeBytes(MPEG4_USERDATA_START_CODE);
        // The indexed write leaves the SEI buffer's reader index untouched.
        output.writeBytes(sei, idx, sei.readableBytes() - idx);
        mpeg4Frame.readerIndex(userDataEnd);
        output.writeBytes(mpeg4Frame);
        return output;
    }

    /**
     * Output layout: length-prefixed first NAL, length-prefixed second NAL, length-prefixed SEI,
     * then whatever remains readable in avcc.
     */
    public ByteBuf rebuildAVCCWithSei(ByteBuf avcc, ByteBuf sei) {
        ByteBuf output = Unpooled.buffer(avcc.readableBytes() + sei.readableBytes());
        // SPS
        ByteBuf sps = H264ByteStreamSlicer.sliceNalAVCC(avcc);
        output.writeInt(sps.readableBytes());
        output.writeBytes(sps);
        // PPS
        ByteBuf pps = H264ByteStreamSlicer.sliceNalAVCC(avcc);
        output.writeInt(pps.readableBytes());
        output.writeBytes(pps);
        // SEI
        output.writeInt(sei.readableBytes());
        output.writeBytes(sei);
        // Keyframe
        output.writeBytes(avcc);
        return output;
    }

    /**
     * Same layout as the AVCC case, with a start code instead of a length before each of the three
     * NALs.
     */
    public ByteBuf rebuildAnnexBWithSei(ByteBuf annexB, ByteBuf sei) {
        ByteBuf output = Unpooled.buffer(
            annexB.readableBytes()
                + sei.readableBytes()
                + H264ByteStreamSlicer.H264_NAL_START_CODE.length);
        // SPS
        ByteBuf sps = H264ByteStreamSlicer.sliceNalAnnexB(annexB);
        output.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE);
        output.writeBytes(sps);
        // PPS
        ByteBuf pps = H264ByteStreamSlicer.sliceNalAnnexB(annexB);
        output.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE);
        output.writeBytes(pps);
        // SEI
        output.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE);
        output.writeBytes(sei);
        // Keyframe
        output.writeBytes(annexB);
        return output;
    }

    /**
     * Built for any media type, but only H.264 and MPEG-4 can actually be rewritten.
     */
    public Transform getRestorer(MediaType mediaType) {
        return new Restorer(mediaType);
    }
}
