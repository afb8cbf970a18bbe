package com.meldavik.vms.media.services.rtsp;

/**
 * What a handler reads from a request URI: the data source it names and the track asked for.
 */
public interface RtspUri {

    String getDataSourceId();

    Integer getTrackNumber();
}
