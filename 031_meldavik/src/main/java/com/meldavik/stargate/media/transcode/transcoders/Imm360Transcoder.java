package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.transcode.renderers.Renderers;

/**
 * Transcoder for the tracks of an immersive 360-degree lens, one facet each, composed into one picture.
 */
public class Imm360Transcoder extends Transcoder {

    public Imm360Transcoder() {
        super(Renderers.OPTERA_360);
    }
}
