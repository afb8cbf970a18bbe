// Stand-in: what an Atlas camera's MPEG-4 headers lack (and what is to be put right) is not in the tree, so frames
// are passed on unchanged. README.md names it.
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

/**
 * Puts right the MPEG-4 headers of the video frames of an Atlas stream.
 */
public class Mpeg4HeaderFixer extends AbstractTransform {

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(buf);
    }
}
