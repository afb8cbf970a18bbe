package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.transcode.renderers.Renderers;

/**
 * Transcoder for one track, rendered as a plain picture.
 */
public class StdTranscoder extends Transcoder {

    public StdTranscoder() {
        super(Renderers.STD);
    }
}
