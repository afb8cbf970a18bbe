package com.meldavik.stargate.media.transcode;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

/**
 * A {@link VideoDecoder} that decodes only the frames decoding can start at (I-frames), so a
 * still image is had at the cost of one decode per group of pictures; the other frames are dropped.
 */
public class IframeVideoDecoder extends VideoDecoder {

    public IframeVideoDecoder(MediaType mediaType, Optional<String> fmtp) {
        super(mediaType, fmtp);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (!buf.getIsCleanPoint().orElse(false)) {
            return false;
        }
        return super.writeBuffer(buf);
    }
}
