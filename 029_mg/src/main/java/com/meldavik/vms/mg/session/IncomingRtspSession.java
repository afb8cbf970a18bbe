package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.meldavik.stargate.media.pipeline.Pipeline;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP client session holding one outbound pipeline per track URI; its bit rate is the sum over
 * those tracks.
 */
public class IncomingRtspSession extends AbstractIncomingSession {

    private static final Logger LOG = LoggerFactory.getLogger(IncomingRtspSession.class);

    /**
     * Concurrent map since tracks may be added and removed from different threads; an added URI
     * replaces any earlier pipeline without stopping it.
     */
    private final ConcurrentHashMap<URI, Pipeline> activeTracks = new ConcurrentHashMap<>();
    private final OutgoingRtspSession sessionProxy;

    /**
     * Creates a new RTSP client session.
     *
     * @param sessionTimeoutSeconds number of seconds after which this session will expire.
     *                              This value cannot be negative.
     * @param sessionProxy supports RTSP commands for the session. Not null.
     * @param dataSourceId datasource identifier.
     * @param username client user name, or absent if not available.
     * @param runAsUsername user to run as, or absent if not available.
     * @param streamRequestOrigin origin of the stream request.
     */
    public IncomingRtspSession(final long sessionTimeoutSeconds,
                               final OutgoingRtspSession sessionProxy,
                               final Optional<String> dataSourceId,
                               final Optional<String> username,
                               final Optional<String> runAsUsername,
                               final Optional<String> streamRequestOrigin) {
        super(dataSourceId, username, runAsUsername, streamRequestOrigin, sessionTimeoutSeconds);
        // The timeout is checked only after super has already received it.
        checkArgument(sessionTimeoutSeconds >= 0);
        checkNotNull(sessionProxy);
        this.sessionProxy = sessionProxy;
    }

    @Override
    public boolean isMjpegSession() {
        return false;
    }

    @Override
    public boolean isRtspSession() {
        return true;
    }

    public boolean hasActiveTrack() {
        return !activeTracks.isEmpty();
    }

    public void addActiveTrack(final URI uri, final Pipeline outflow) {
        checkNotNull(uri);
        checkNotNull(outflow);
        LOG.debug("Adding active track uri {} for client session with id {}.", uri, getSessionId());
        activeTracks.put(uri, outflow);
    }

    public void removeActiveTrack(final URI uri) {
        checkNotNull(uri);
        LOG.debug("Removing active track uri {} for client session with id {}.", uri, getSessionId());
        // The URI must be a current track; otherwise remove returns null and stop throws
        // NullPointerException.
        activeTracks.remove(uri).stop();
    }

    public void clearActiveTracks() {
        LOG.debug("Clearing all active tracks for client session with id {}.", getSessionId());
        // Each pipeline is stopped before the map is cleared.
        for (Pipeline outflow : activeTracks.values()) {
            outflow.stop();
        }
        activeTracks.clear();
    }

    @Override
    public double getSessionBitRate() {
        double ret = 0.0;
        for (URI trackUri : activeTracks.keySet()) {
            ret += sessionProxy.getStreamBitRate(trackUri);
        }
        return ret;
    }

    @Override
    public void shutdown() {
        clearActiveTracks();
    }

    @Override
    public void receiveSessionEndedNotification() {
        LOG.info("RTSP Client Session [{}] for user [{}] on datasource [{}] timed out",
            getSessionId(),
            getUserName().or(""),
            getDataSourceId().or(""));
    }
}
