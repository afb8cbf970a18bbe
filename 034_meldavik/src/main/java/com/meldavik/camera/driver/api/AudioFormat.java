package com.meldavik.camera.driver.api;

/**
 * Encoding of an audio stream: G.711 mu-law (PCMU) and a-law (PCMA), 16-bit linear PCM (L16),
 * G.726 and AAC.
 */
public enum AudioFormat {
    PCMU,
    PCMA,
    L16,
    G726,
    AAC,
    UNKNOWN
}
