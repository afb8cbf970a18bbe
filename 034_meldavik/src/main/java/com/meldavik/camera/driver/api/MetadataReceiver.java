package com.meldavik.camera.driver.api;

/**
 * Receives a metadata stream from a MetadataDataSource that delivers it other than as RTP packets.
 * The sources here deliver metadata only as RTP (see MetadataDataSource.isRTPSupported).
 */
public interface MetadataReceiver {
}
