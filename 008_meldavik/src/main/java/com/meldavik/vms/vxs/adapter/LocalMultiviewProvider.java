/*
 * Collects who is viewing a given data source, as a set of user and system pairs taken from live
 * sessions held by the SessionManager. It merges three streams: aggregator users reported by
 * matching JudiLive sessions, local media client users tagged with this server's system id, and
 * run-as users tagged with their remote system id.
 */
package com.meldavik.vms.vxs.adapter;

import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.media.access.api.MediaClientSession;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.ui.MultiviewHandler;
import com.meldavik.vms.serenity.handler.ui.StreamViewSession;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.vxs.rtsp.live.JudiLiveSession;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LocalMultiviewProvider implements MultiviewHandler.MultiviewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LocalMultiviewProvider.class);

    private SessionManager sessionManager;

    @Inject
    public LocalMultiviewProvider(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Set<StreamViewSession> getUsersViewingDataSource(final String dataSourceId) {
        LOG.debug("Providing multiview for {}", dataSourceId);

        // Each JudiLive session on this data source contributes its aggregator users' views.
        final Stream<StreamViewSession> aggregatingExtraUsers = sessionManager
                .getSessionsOfType(JudiLiveSession.class)
                .stream()
                .filter(mcs -> mcs.getDataSourceId().equals(dataSourceId))
                .flatMap(JudiLiveSession::getAggregatorUsersViewingStream);

        final Collection<MediaClientSession> mediaClientSessions = sessionManager.getSessionsOfType(MediaClientSession.class);

        // Sessions without a user are skipped, and local viewers are tagged with this system's id.
        final Stream<StreamViewSession> localUsers = mediaClientSessions
                .stream()
                .filter(mcs -> mcs.getUser().isPresent() && mcs.getDataSourceId().equals(dataSourceId))
                .map(mcs -> new StreamViewSession(Upn.parseUpn(mcs.getUser().get()), SystemIdProvider.getSystemId()));

        // A run-as user with no remote system id gets an empty system id.
        final Stream<StreamViewSession> runAsUsers = mediaClientSessions
                .stream()
                .filter(mcs -> mcs.getRunAsUser().isPresent() && mcs.getDataSourceId().equals(dataSourceId))
                .map(mcs -> new StreamViewSession(Upn.parseUpn(mcs.getRunAsUser().get()), mcs.getRemoteSystemId().orElse("")));

        // Collecting into a set merges entries that StreamViewSession's equality treats as the
        // same.
        return Streams.concat(aggregatingExtraUsers, localUsers, runAsUsers).collect(Collectors.toSet());
    }
}
