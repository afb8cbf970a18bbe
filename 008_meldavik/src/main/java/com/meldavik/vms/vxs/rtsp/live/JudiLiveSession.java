/*
 * Represents one live viewing session that groups several RTSP tracks, the media data sources
 * feeding them and the resources to release when it ends. Tracks and their sources are registered
 * together through addTrack. Play refuses to start when no source is healthy, otherwise starts the
 * tracks and then asks the sources for a sync point. Shutdown stops the tracks before closing the
 * resources. A snapshot of viewers reported upstream can be attached and is turned into view
 * sessions on request.
 */
package com.meldavik.vms.vxs.rtsp.live;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.vms.internalapi.types.InternalDataSessionsV1;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.services.rtsp.RtspSession;
import com.meldavik.vms.media.services.rtsp.RtspTrack;
import com.meldavik.vms.serenity.handler.ui.StreamViewSession;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session information for live for a group of tracks (audio, video, etc).
 */
public class JudiLiveSession extends AbstractSession implements MediaClientSession, RtspSession {
    private static final int SESSION_TIMEOUT = 60;
    private static final Logger LOG = LoggerFactory.getLogger(JudiLiveSession.class);
    /**
     * Keyed by track id, so adding a second track under an existing id replaces the first.
     */
    private Map<Integer, RtspTrack> tracks = new ConcurrentHashMap<>();
    /**
     * A set, so one source that feeds several tracks is kept once and asked for a sync point once
     * per play.
     */
    private Set<MediaDataSource> sources = new HashSet<>();
    private Collection<Resource> resources = new ArrayList<>();
    private final String remoteHost;
    private final String userName;
    private final String runAsUser;
    /**
     * No-op by default. Only the full constructor replaces it, so sessions built with the short
     * constructor do nothing on timeout.
     */
    private Runnable onTimeout = () -> {
    };
    private InternalDataSessionsV1 upstreamViewers;


    public JudiLiveSession(final String dataSourceId, final Resource resource, final String remoteHost, final String userName, final String runAsUser, final Runnable onTimeout) {
        super(dataSourceId, SESSION_TIMEOUT);
        this.userName = userName;
        this.runAsUser = runAsUser;
        this.onTimeout = onTimeout;
        // The initial resource is closed along with any added later when the session shuts down.
        resources.add(resource);
        this.remoteHost = remoteHost;
    }

    /**
     * Constructor for callers that have no knowledge
     * of the user or remote host.
     */
    public JudiLiveSession(final String dataSourceId, final String sessionId, final Resource resource) {
        // Passes the session id as well as the data source id to the superclass. A null user name
        // makes getUser return an empty Optional.
        super(sessionId, dataSourceId, SESSION_TIMEOUT);
        resources.add(resource);
        remoteHost = "Unspecified";
        userName = null;
        runAsUser = null;
    }

    /**
     * Sums the current rates of all tracks. For example, tracks at 2000 and 64 give 2064, and no
     * tracks give 0.
     */
    public double getSessionBitRate() {
        double bitrate = 0;

        for (RtspTrack track : tracks.values()) {
            bitrate += track.getBitRate();
        }

        return bitrate;
    }

    /**
     * Shutdown this session, clean up all resources.
     */
    public void shutdown() {
        LOG.debug("Shutting down live session for {}", getDataSourceId());
        // Tracks are shut down first, then the resources are closed.
        Suppressor.start()
                  .doSuppressedForEach(tracks.values(), item -> item.shutdown())
                  .doSuppressedForEach(resources, item -> item.close())
                  .finish();
    }

    public void addTrack(final Integer trackId, final RtspTrack track, final MediaDataSource source) {
        tracks.put(trackId, track);
        sources.add(source);
    }

    public RtspTrack getTrack(final Integer trackId) {
        return tracks.get(trackId);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public void play(final RtspRequest request) {

        // Rejects the request with 502 Bad Gateway before any track is started.
        if (!isHealthy()) {
            throw new RtspServerException(HttpResponseStatus.BAD_GATEWAY);
        }

        for (RtspTrack track : tracks.values()) {
            track.play();
        }

        // A failed sync point request is only logged, so play still succeeds. A throw does skip
        // the sources after it.
        try {
            for (MediaDataSource mediaDataSource : sources) {
                mediaDataSource.requestSyncPoint();
            }
        } catch (RuntimeException ex) {
            LOG.warn("Failed to request sync point", ex);
        }
    }

    public boolean isHealthy() {
        // A session with no sources counts as healthy. With three sources, one healthy source is
        // enough.
        return sources.isEmpty() || sources.stream().anyMatch(MediaDataSource::isHealthy);
    }

    public void addResource(final Resource resource) {
        resources.add(resource);
    }

    @Override
    public Optional<String> getUser() {
        return Optional.ofNullable(userName);
    }

    public AccessType getType() {
        return AccessType.LIVE;
    }

    public void onTimeOut() {
        onTimeout.run();
    }

    @Override
    public Optional<String> getRunAsUser() {
    	return Optional.ofNullable(runAsUser);
    }
    
    public Stream<StreamViewSession> getAggregatorUsersViewingStream() {
        // Reads the field once, so the null check and the use see the same snapshot even if a new
        // one is set meanwhile.
        InternalDataSessionsV1 otherViewers = this.upstreamViewers;
    	if (otherViewers != null) {
            return otherViewers.getDataSessions()
                               .stream()
                               .map(session -> new StreamViewSession(Upn.parseUpn(session.getUserUpn()), session.getStreamRequestOrigin().or("")));
    	} else {
    	    return Stream.empty();
    	}
    }

    public void setUpstreamViewers(InternalDataSessionsV1 upstreamViewers) {
		// Setting null makes getAggregatorUsersViewingStream return an empty stream again.
		this.upstreamViewers = upstreamViewers;
	}
}
