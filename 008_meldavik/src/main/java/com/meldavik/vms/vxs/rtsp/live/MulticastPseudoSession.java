/*
 * Gives each client its own live session on top of a shared parent live session. Refresh, health
 * checks and PLAY are passed on to the parent. This object keeps its own user, run-as user and
 * 60-second timeout. Adding tracks and shutting down do nothing here, and expiry runs the callback
 * given at construction.
 */
package com.meldavik.vms.vxs.rtsp.live;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.services.rtsp.RtspSession;
import com.meldavik.vms.media.services.rtsp.RtspTrack;
import com.meldavik.vms.session.management.api.AbstractSession;

import java.util.Optional;

class MulticastPseudoSession extends AbstractSession implements MediaClientSession, RtspSession {
    private JudiLiveSession parentSession;
    private String user;
    private String runAsUser;
    private Runnable onTimeout;

    MulticastPseudoSession(JudiLiveSession parentSession, String user, String runAsUser, Runnable onTimeout) {
        // The data source id comes from the parent; 60 is this session's own timeout value.
        super(parentSession.getDataSourceId(), 60);
        this.parentSession = parentSession;
        this.user = user;
        this.runAsUser = runAsUser;
        this.onTimeout = onTimeout;
    }

    @Override
    public void refresh() {
        // The parent is refreshed before this session, so every refresh from this client also
        // counts toward the parent.
        this.parentSession.refresh();
        super.refresh();
    }

    public void shutdown() {}

    public boolean isHealthy() {
        return parentSession.isHealthy();
    }

    public AccessType getType() {
        return AccessType.LIVE;
    }

    @Override
    public Optional<String> getUser() {
        // Optional.of requires user to be non-null, unlike runAsUser below, where null gives an
        // empty Optional.
        return Optional.of(user);
    }

    public void onTimeOut() {
        onTimeout.run();
    }

    @Override
    public Optional<String> getRunAsUser() {
        return Optional.ofNullable(runAsUser);
    }

    public void addTrack(Integer trackNumber, RtspTrack track, MediaDataSource source) {
        //This does nothing; tracks are not added to the upstream pipeline in this type of session.
    }

    @Override
    public void play(RtspRequest request) {
        this.parentSession.play(request);
    }

}
