// Stand-in: the length of the user data a Meldavik (Atlas) camera appends to its audio frames is not in the tree, so
// frames are passed on whole. README.md names it.
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

/**
 * Strips the camera's user data from the audio frames of an Atlas stream before they reach the receiver.
 */
public class UserdataTruncator extends AbstractTransform {

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(buf);
    }
}
