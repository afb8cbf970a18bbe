package com.meldavik.vms.media.services.rtsp;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.session.management.api.VmsSession;

/**
 * A client's RTSP session on the server: SETUP adds the tracks (each with the data source it
 * streams), PLAY starts them; the session manager keeps it while it is refreshed.
 */
public interface RtspSession extends VmsSession {

    void addTrack(Integer trackNumber, RtspTrack track, MediaDataSource source);

    void play(RtspRequest request);
}
