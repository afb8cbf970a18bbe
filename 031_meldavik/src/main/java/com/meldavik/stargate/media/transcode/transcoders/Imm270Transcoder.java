package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.transcode.renderers.Renderers;

/**
 * Transcoder for the tracks of an immersive 270-degree lens, one facet each, composed into one picture.
 */
public class Imm270Transcoder extends Transcoder {

    public Imm270Transcoder() {
        super(Renderers.OPTERA_270);
    }
}
