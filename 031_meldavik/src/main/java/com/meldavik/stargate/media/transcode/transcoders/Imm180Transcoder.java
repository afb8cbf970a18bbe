package com.meldavik.stargate.media.transcode.transcoders;

import com.meldavik.stargate.media.transcode.renderers.Renderers;

/**
 * Transcoder for the tracks of an immersive 180-degree lens, one facet each, composed into one picture.
 */
public class Imm180Transcoder extends Transcoder {

    public Imm180Transcoder() {
        super(Renderers.OPTERA_180);
    }
}
